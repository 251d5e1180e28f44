/*
 * When requiresProcessing finds StatefulObjectFactory on the bean's metadata, process adds two
 * processors to the exporter's bean definition. The URI processor is given the names of the
 * interface methods marked DeletesStateful. The result processor is given the method names listed
 * by the annotation on the bean type. Each processor is set as a one-element list on its property.
 */
package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import com.ralnoro.framework.annotation.services.DeletesStateful;
import com.ralnoro.framework.annotation.services.StatefulObjectFactory;
import com.ralnoro.svcs.cluster.httpinvoker.stateful.ServerRemoteInvocationStatefulServiceResultURIProcessor;
import com.ralnoro.svcs.cluster.httpinvoker.stateful.ServerRemoteInvocationStatefulServiceURIProcessor;

import java.lang.reflect.Method;
import java.util.Collections;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Gives the exporter of a {@link StatefulObjectFactory} the processors that route
 * calls on stateful objects: the methods of the interface marked {@link DeletesStateful}
 * delete them, the annotation's methods create them.
 * 
 */
public class StatefulAnnotationProcessor implements PublishAnnotationProcessor {
	public void process(PublishableServiceMetadata metadata, BeanDefinitionBuilder builder,
			BeanDefinitionRegistry registry, Class<?> iface, String data) {
		ServerRemoteInvocationStatefulServiceURIProcessor uriProcessor
			= new ServerRemoteInvocationStatefulServiceURIProcessor();
		// getMethods also returns inherited public methods. Each marked name is passed to the
		// setter in turn. If no method is marked, the setter is never called.
		for (Method method : iface.getMethods()) {
			if (method.isAnnotationPresent(DeletesStateful.class)) {
				uriProcessor.setDeleteStatefulMethodName(method.getName());
			}
		}

		ServerRemoteInvocationStatefulServiceResultURIProcessor resultProcessor
			= new ServerRemoteInvocationStatefulServiceResultURIProcessor();
		StatefulObjectFactory factory
			= AnnotationUtils.findAnnotation(metadata.beanType, StatefulObjectFactory.class);
		for (String method : factory.methods()) {
			resultProcessor.setReturnsStatefulMethodName(method);
		}

		builder.addPropertyValue("remoteInvocationProcessors", Collections.singletonList(uriProcessor));
		builder.addPropertyValue("remoteInvocationResultProcessors", Collections.singletonList(resultProcessor));
	}

	/**
	 * The decision rests on the metadata alone; iface is not consulted.
	 */
	public boolean requiresProcessing(PublishableServiceMetadata metadata, Class<?> iface) {
		return metadata.hasAnnotation(StatefulObjectFactory.class);
	}
}
