package com.ralnoro.svcs.cluster.httpinvoker.content;

import com.ralnoro.framework.services.config.dao.ServiceAlias;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.util.ClassUtils;

/**
 * <p> ContentAliasPublisher detects alias exported beans that are ready to publish and then publishes
 * them.
 * <p> The published information uses the SAS_AUTO_CONTENT_ALIASES constant. Then publishes it to the CM via a
 * ServiceURLDAO set on this publisher.
 * <p> A bean is detected as an alias that is ready for publication then <code>isAliased</code> should
 * return true for the bean.
 * <p> The ContentAliasExporter class is used to designate that the target bean be published
 * as an alias exported bean.
 *
 */
public class ContentAliasPublisher implements DestructionAwareBeanPostProcessor {
    private static final Logger LOGGER = Logger.getLogger(ContentAliasPublisher.class);
    /**
     * This prefix is repeated as a literal in DiscoveredServices and DiscoveredServicesMap; all
     * three must stay equal or published aliases are never found.
     */
    public static final String SAS_AUTO_CONTENT_ALIASES = "/sas/auto/content/aliases/";

    private ServiceURLDAO serviceURLDAO;

    /**
     * Set the ServiceURLDAO used to store published information.
     *
     * @param p_serviceURLDAO should not be null.
     */
    public void setServiceURLDAO(ServiceURLDAO p_serviceURLDAO) {
        this.serviceURLDAO = p_serviceURLDAO;
    }

    /**
     * Is the bean an content alias exportable bean?
     * @param bean the bean to check
     * @return true if the bean is a content alias exportable bean
     */
    private boolean isAliased(Object bean)
    {
        // Subclasses of ContentAliasExporter also count as alias beans.
        return ClassUtils.isAssignable(ContentAliasExporter.class, bean.getClass());
    }

    /**
     * Process a bean for publication to the CM
     * @param bean the bean to process
     * @param beanName the name of the bean
     * @throws org.springframework.beans.BeansException on a Spring error
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (isAliased(bean)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Publishing alias from bean: " + beanName);
            }
            ContentAliasExporter exporter = (ContentAliasExporter) bean;
            // Without a DAO, alias beans are passed through and nothing is published.
            if (null != this.serviceURLDAO) {
                // Build the ServiceAlias
                ServiceAlias serviceAlias = getServiceAlias(exporter);
                // Check the store to see if this service already exists
                ServiceAlias exists = this.serviceURLDAO.getAlias(serviceAlias);
                // The stored alias is only added when none exists, and only updated when it
                // differs, so a restart with unchanged settings writes nothing.
                if (null == exists) {
                    // A false result is not logged or retried; the bean still initializes.
                    boolean wasAdded = this.serviceURLDAO.addAlias(serviceAlias);
                    if (wasAdded) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("Aliased service added: " + serviceAlias.getAliasType());
                        }
                    }
                } else {
                    if (!exists.isEquivalent(serviceAlias)) {
                        // Every field is copied onto the stored instance so whatever identity the
                        // DAO keeps on it is preserved for the update.
                        exists.setAliasType(serviceAlias.getAliasType());
                        exists.setContext(serviceAlias.getContext());
                        exists.setObjectType(serviceAlias.getObjectType());
                        exists.setServiceInterface(serviceAlias.getServiceInterface());
                        boolean wasUpdated = this.serviceURLDAO.updateAlias(exists);
                        if (wasUpdated) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info("Aliased service updated: " + exists.getAliasType());
                            }
                        }
                    }
                }
            }
        }
        // The bean is always returned unchanged, so publishing never swaps the bean in the
        // context.
        return bean;
    }

    /**
     * Get a composed string of the context + interface + object type using the "/" character as a separator
     * @param p_serviceInterface the service interface
     * @param p_objectType the object type
     * @return a key string suitable for key lookup
     */
    static String getContextInterfaceObjectType(String p_serviceInterface, String p_objectType) {
        return (SAS_AUTO_CONTENT_ALIASES + p_serviceInterface + '/' + p_objectType);
    }

    /**
     * Nothing to do before initialization
     * @param bean the bean to ignore
     * @param beanName the name of the bean to ignore
     * @throws org.springframework.beans.BeansException on a Spring error
     * @return the bean
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Nothing is unpublished from the CM on destruction.
     */
    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
    }


    /**
     * Get the service alias from the content alias exporter data.  this mainly
     * concerns two things:
     * <ul>
     *     <li>the interface name</li>
     *     <li>the object type of the alias</li>
     * </ul>
     * @param exporter contains the data to construct the service alias from
     * @return the service alias to use on services in the content manager
     */
	private ServiceAlias getServiceAlias( ContentAliasExporter exporter ) {
		ServiceAlias result = new ServiceAlias();
		result.setAliasType(exporter.getAliasType());
		result.setContext(SAS_AUTO_CONTENT_ALIASES);
		result.setObjectType(exporter.getObjectType());
		result.setServiceInterface(exporter.getServiceInterface());
		return result;
	}
}
