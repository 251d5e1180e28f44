package com.ralnoro.svcs.cluster.httpinvoker.annotation;

/**
 * Implemented by classes that figure out the root class for a bean definitions.
 * 
 */
public interface RootBeanClassProvider {
	/**
	 * The returned class becomes the exporter's bean class. It must accept the serviceInterface,
	 * service and remoteInvocationExecutor properties.
	 */
	public abstract Class<?> getRootBeanClass(PublishableServiceMetadata metadata,
											  Class<?> iface);
}
