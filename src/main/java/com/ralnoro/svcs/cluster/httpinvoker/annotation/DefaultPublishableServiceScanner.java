/*
 * Collects metadata for every bean whose type carries the Publishable annotation, optionally
 * limited to classes under a name prefix. Bean names come from the given factory and, if its
 * parent is listable, from the parent as well. The type is taken first from getType, with a
 * fallback to the resolved class on the merged definition.
 */
package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import com.ralnoro.framework.annotation.services.Publishable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Default scanner for published services.
 * 
 */
public class DefaultPublishableServiceScanner implements PublishableServiceScanner {
    private static final Logger logger = Logger.getLogger(DefaultPublishableServiceScanner.class);

    /**
     * A null value, the default, turns off package filtering.
     */
    private String basePackage;

    private boolean matchesPackage(Class<?> clazz) {
        if (null == basePackage) return true;
        // This is a plain string prefix test. A prefix "a.b" also matches a class named "a.bc.X",
        // because no trailing dot is required.
        return clazz.getName().startsWith(basePackage);
    }

    /** Automatically discover annotated services. */
    public Set<PublishableServiceMetadata> findAutoPublishedServices(ConfigurableListableBeanFactory beanFactory) {
        Set<PublishableServiceMetadata> autoPublishedServices = new HashSet<PublishableServiceMetadata>();
        Set<String> beanNames = new HashSet<String>();
        beanNames.addAll(Arrays.asList(beanFactory.getBeanDefinitionNames()));

        // Parent names are added so that beans defined only in the parent are also candidates. The
        // set removes names that appear in both factories.
        if (beanFactory.getParentBeanFactory() instanceof ListableBeanFactory) {
            ListableBeanFactory lbf = (ListableBeanFactory) beanFactory.getParentBeanFactory();
            beanNames.addAll(Arrays.asList(lbf.getBeanDefinitionNames()));
        }

        Class<?> handlerType;
        Publishable aps;
        for (String beanName : beanNames) {
            // getType may return null when the type cannot be determined without creating the
            // bean.
            handlerType = beanFactory.getType(beanName);
            aps = null;

            if ((handlerType != null) && matchesPackage(handlerType)) {
                aps = AnnotationUtils.findAnnotation(handlerType, Publishable.class);
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not get type of bean '" + beanName + "' from bean factory.");
                }
            }

            if (aps != null) {
                autoPublishedServices.add(new PublishableServiceMetadata(beanName, handlerType));
            }
            else {
                // This path is reached when the type is null, fails the package check, or lacks
                // Publishable. It rechecks the annotation and the package on the merged
                // definition's already-resolved class.
                BeanDefinition bd = beanFactory.getMergedBeanDefinition(beanName);
                if (bd instanceof AbstractBeanDefinition) {
                    AbstractBeanDefinition abd = (AbstractBeanDefinition) bd;
                    if (abd.hasBeanClass()) {
                        Class<?> beanClass = abd.getBeanClass();
                        aps = AnnotationUtils.findAnnotation(beanClass, Publishable.class);
                        if ((aps != null) && matchesPackage(beanClass)) {
                            autoPublishedServices.add(new PublishableServiceMetadata(beanName, beanClass));
                        }
                    }
                }
            }
        }

        return autoPublishedServices;
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }
}
