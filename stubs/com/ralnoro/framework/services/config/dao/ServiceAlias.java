/*
 * Stand-in for the configuration manager's ServiceAlias record, which cannot be had:
 * for a service interface, the object type that another object type is aliased to.
 */
package com.ralnoro.framework.services.config.dao;

import java.io.Serializable;
import java.util.Objects;

public class ServiceAlias implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serviceInterface;
    private String context;
    private String objectType;
    private String aliasType;

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getAliasType() {
        return aliasType;
    }

    public void setAliasType(String aliasType) {
        this.aliasType = aliasType;
    }

    /**
     * @return <code>true</code> when all four values are equal
     */
    public boolean isEquivalent(ServiceAlias that) {
        return Objects.equals(serviceInterface, that.serviceInterface)
            && Objects.equals(context, that.context)
            && Objects.equals(objectType, that.objectType)
            && Objects.equals(aliasType, that.aliasType);
    }

    @Override
    public String toString() {
        return "ServiceAlias(context=" + context + ", serviceInterface=" + serviceInterface
            + ", objectType=" + objectType + ", aliasType=" + aliasType + ")";
    }
}
