package com.ralnoro.svcs.cluster.httpinvoker.content;

/**
 *
 * DiscoveredServicesInterface defines a common call to discover content services that support some content.
 * Implementations of this interface will use different strategies to get the underlying service
 * implementation.
 *
 * Implementations register services that implement the service interface and carry the
 * Content annotation with the object types they support.
 *
 */
public interface DiscoveredServicesInterface<T> {
    /**
     * Get an appropriate service for the given object type
     * @param p_objectType the object type to get the service for
     * @return the service or null
     */
    T getService(String p_objectType);

}
