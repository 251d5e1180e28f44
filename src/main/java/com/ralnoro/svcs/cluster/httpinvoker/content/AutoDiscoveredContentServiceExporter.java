package com.ralnoro.svcs.cluster.httpinvoker.content;

import com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpServiceExporter;

/**
 * The exporter of a content service, which serves one object type.
 *
 * @see ContentServicePublisher
 */
public class AutoDiscoveredContentServiceExporter extends AutoDiscoveredHttpServiceExporter {
    /**
     * One exporter serves one object type, so each instance holds a single value.
     */
    private String objectType;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }
}
