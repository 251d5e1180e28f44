package com.ralnoro.svcs.cluster.httpinvoker.content;

/**
 * A bean class that registers an alias for publication.
 * 
 * @see ContentAliasPublisher
 */
public class ContentAliasExporter {
	/**
	 * Compared by exact string equality with Class.getName() in DiscoveredServicesMap, so it must
	 * be the fully qualified interface name.
	 */
	private String serviceInterface;
	private String objectType;
	/**
	 * Lookups for objectType are routed to services registered under this type.
	 */
	private String aliasType;
	
    /**
	 * @return the serviceInterface
	 */
	public String getServiceInterface() {
		return serviceInterface;
	}

    /**
     * Set the interface of the service for which this is an alias.
     * @param interfaceName the interface name
     */
	public void setServiceInterface(String interfaceName) {
		this.serviceInterface = interfaceName;
	}

    /**
	 * @return the objectType
	 */
	public String getObjectType() {
		return objectType;
	}

    /**
     * Set the object type being aliased
     * @param objectType should not be null
     */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

    /**
	 * @return the aliasType
	 */
	public String getAliasType() {
		return aliasType;
	}

    /**
     * Set the type the object type is aliased to
     * @param aliasType should not be null
     */
    public void setAliasType(String aliasType) {
		this.aliasType = aliasType;
	}
}
