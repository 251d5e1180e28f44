/*
 * Finds bean definitions whose classes carry the Content annotation together with ContentAlias or
 * ContentAliases, and registers a ContentAliasExporter definition for each alias it finds. Spring
 * calls postProcessBeanFactory once, before any bean is created. findAliasedServices first
 * collects a ContentAliasMetadata for each qualifying bean. postProcessBeanFactory then reads each
 * one's alias map and object types and registers an exporter for each combination of alias type,
 * support service and object type. The factory must also be a BeanDefinitionRegistry, because new
 * definitions are registered through it.
 */
package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.annotation.services.ContentAlias;
import com.ralnoro.framework.annotation.services.ContentAliases;
import com.ralnoro.svcs.cluster.httpinvoker.content.ContentAliasExporter;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * To leverage the {@link ContentAliases} or {@link ContentAlias} annotation in Spring
 * beans you must declare this bean post processor in your application context.
 * Services that are annotated with {@link Content} and {@link ContentAlias} or
 * {@link ContentAliases} are examined, and the support services and types
 * for the bean will be published with attributes as appropriate.
 * <p/>
 * 
 * This bean only configures content alias publication for beans that are
 * already present in the registry and have content aliases specified.
 */
public class ContentAliasAnnotationProcessor implements BeanFactoryPostProcessor {

    private static final Logger logger = Logger.getLogger(ContentAliasAnnotationProcessor.class);

    /**
     * The cast below fails with a ClassCastException if the factory is not also a registry. All
     * discovery finishes before the first registration, so exporters added here are never scanned
     * as services themselves.
     */
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        boolean debug = logger.isDebugEnabled();

        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;

        Set<ContentAliasMetadata> services = findAliasedServices(beanFactory);
        if (debug) logger.debug("Found " + services.size() + " aliases to publish.");
        for (ContentAliasMetadata metadata : services) {
            if (debug) logger.debug("Processing " + metadata.beanName + " service.");

            Map<String, Class<?>[]> aliases = metadata.getAliasMap();
            String[] objectTypes = metadata.getObjectTypes();

            for (String aliasType : aliases.keySet()) {
                if (debug) logger.debug("  aliasType: " + aliasType);

                Class<?>[] supportServices = aliases.get(aliasType);
                // For each support service, one exporter is registered per object type listed on
                // the Content annotation. An empty objectTypes array therefore produces no
                // exporters for that alias.
                for (int i = 0; i < supportServices.length; i++) {
                    // for each interface that needs a unique assignable type, we
                    // must create a bean for each type.
                    Class<?> supportService = supportServices[i];
                    String interfaceName = supportService.getName();

                    for (int j = 0; j < objectTypes.length; j++) {
                        String objectType = objectTypes[j];
                        // For example, support service p.Svc and object type "doc" give the id
                        // "p.Svc-doc". The alias type takes no part in the id; it is only set as a
                        // property.
                        String beanId = interfaceName + "-" + objectType;

                        BeanDefinitionBuilder exporterBuilder = BeanDefinitionBuilder
                                .rootBeanDefinition(ContentAliasExporter.class);

                        exporterBuilder.addPropertyValue("serviceInterface", interfaceName);
                        exporterBuilder.addPropertyValue("objectType", objectType);
                        exporterBuilder.addPropertyValue("aliasType", aliasType);

                        BeanDefinitionHolder holder = new BeanDefinitionHolder(exporterBuilder.getBeanDefinition(),
                                beanId);
                        // Registering under a name that already exists follows the registry's own
                        // override policy.
                        BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
                    }
                }
            }
        }
    }

    /**
     * Resolves each bean's class by loading its definition's class name. If that fails, or the
     * loaded class does not qualify, it falls back to the class already resolved on the merged
     * definition.
     */
    private Set<ContentAliasMetadata> findAliasedServices(ConfigurableListableBeanFactory beanFactory) {
        Set<ContentAliasMetadata> aliasedServices = new HashSet<ContentAliasMetadata>();
        Set<String> beanNames = new HashSet<String>();
        // Bean names are copied into a set before the loop.
        beanNames.addAll(Arrays.asList(beanFactory.getBeanDefinitionNames()));

        Class<?> handlerType;
        for (String beanName : beanNames) {
            BeanDefinition definition = beanFactory.getBeanDefinition(beanName);

            handlerType = null;
            try {
                String beanClassName = definition.getBeanClassName();
                // A definition without a class name leaves handlerType null, and no class is
                // loaded for it.
                handlerType = (null != beanClassName) ? Class.forName(beanClassName) : null;
            }
            catch (ClassNotFoundException e) {
                // A class that cannot be loaded is only logged. The bean still gets the
                // merged-definition check below.
                logger.warn("Exception finding type for '" + beanName + "'.", e);
                handlerType = null;
            }

            boolean isAliased = false;
            if (handlerType != null) {
                isAliased = isAliased(handlerType);
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not get type of bean '" + beanName + "' from bean factory.");
                }
            }

            if (isAliased) {
                aliasedServices.add(new ContentAliasMetadata(beanName, handlerType));
            }
            else {
                // The merged definition folds in parent definitions. Its class is used only if it
                // is already resolved (hasBeanClass); nothing is loaded here.
                BeanDefinition bd = beanFactory.getMergedBeanDefinition(beanName);
                if (bd instanceof AbstractBeanDefinition) {
                    AbstractBeanDefinition abd = (AbstractBeanDefinition) bd;

                    if (abd.hasBeanClass()) {
                        Class<?> beanClass = abd.getBeanClass();
                        if (isAliased(beanClass)) aliasedServices.add(new ContentAliasMetadata(beanName, beanClass));
                    }
                }
            }
        }

        return aliasedServices;
    }

    /**
     * Content alone is not enough; at least one of ContentAliases or ContentAlias must also be
     * found. findAnnotation also searches interfaces and superclasses of the class.
     */
    private boolean isAliased(Class<?> clazz) {
        return (AnnotationUtils.findAnnotation(clazz, Content.class) != null)
                && ((AnnotationUtils.findAnnotation(clazz, ContentAliases.class) != null) || (AnnotationUtils
                        .findAnnotation(clazz, ContentAlias.class) != null));
    }

    /**
     * Pairs a bean name with the class that passed isAliased. The getters below rely on that check
     * having passed.
     */
    class ContentAliasMetadata {
        Class<?> beanType;
        String beanName;

        public ContentAliasMetadata(String beanName, Class<?> beanType) {
            this.beanName = beanName;
            this.beanType = beanType;
        }

        public boolean hasAnnotation(Class<? extends Annotation> annotation) {
            return AnnotationUtils.findAnnotation(beanType, annotation) != null;
        }

        /**
         * Content is present because isAliased required it. For any other type the chained call
         * would throw a NullPointerException.
         */
        public String[] getObjectTypes() {
            return (AnnotationUtils.findAnnotation(beanType, Content.class)).objectTypes();
        }

        /**
         * Maps each alias objectType to its support services. When ContentAliases is present it is
         * used alone, and any single ContentAlias on the type is ignored.
         */
        public Map<String, Class<?>[]> getAliasMap() {
            ContentAliases cas = AnnotationUtils.findAnnotation(beanType, ContentAliases.class);

            HashMap<String, Class<?>[]> ret = new HashMap<String, Class<?>[]>();

            if (cas == null) {
                ContentAlias ca = AnnotationUtils.findAnnotation(beanType, ContentAlias.class);
                if (ca != null) {
                    addContentAlias(ca, ret);
                }
            }
            else {
                ContentAlias[] caArray = cas.value();
                for (int i = 0; i < caArray.length; i++) {
                    // If two entries share an objectType, the later entry replaces the earlier one
                    // in the map.
                    addContentAlias(caArray[i], ret);
                }
            }
            return ret;
        }

        private void addContentAlias(ContentAlias ca, Map<String, Class<?>[]> map) {
            String aliasType = ca.objectType();
            Class<?>[] interfaces = ca.supportServices();
            // Aliases with no support services are dropped, so they produce no exporters.
            if (interfaces.length > 0) {
                map.put(aliasType, interfaces);
            }
        }
    }
}
