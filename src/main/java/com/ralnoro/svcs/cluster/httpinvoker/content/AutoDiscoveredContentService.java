package com.ralnoro.svcs.cluster.httpinvoker.content;

import com.ralnoro.svcs.cluster.balance.LoadBalancePolicyInterface;
import com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService;

/**
 * AutoDiscoveredContentService is an extension of the AutoDiscoveredHttpService in order to support services
 * that are ContentServicePublishers.
 * ContentServicePublishers publish their beans using context, interface and object type thus a local HashMap
 * cannot be used to look up our local services.
 * This class is abstracted by DiscoveredServices.
 *
 * @see DiscoveredServices
 * @see ContentServicePublisher
 */
public class AutoDiscoveredContentService extends AutoDiscoveredHttpService {
    private String contentObjectType;

    /**
     * No-argument form for setter-based setup; DiscoveredServices sets every property before
     * afterPropertiesSet.
     */
    public AutoDiscoveredContentService() {
    }

    public AutoDiscoveredContentService(LoadBalancePolicyInterface p_loadBalancePolicy, String p_serviceInterface, String p_objectType) {
        super(p_loadBalancePolicy,p_serviceInterface);
        this.contentObjectType = p_objectType;
    }

    public String getContentObjectType() {
        return this.contentObjectType;
    }

    public void setContentObjectType(String p_objectType) {
        this.contentObjectType = p_objectType;
    }

    /**
     * Get the key of the service to retrieve from the service store
     * @return the key for the Service URL
     */
    @Override
    protected String getKey() {
        return ContentServicePublisher.getKey(getServiceInterface().getName(), this.contentObjectType);
    }
}
