/*
 * Stand-in for the configuration manager's ServiceURL record, which cannot be had:
 * where one exported service of a node is served.
 */
package com.ralnoro.framework.services.config.dao;

import java.io.Serializable;
import java.util.Date;

public class ServiceURL implements Serializable {

    private static final long serialVersionUID = 1L;

    private String service;
    private String servletContext;
    private String servlet;
    private Date updatedDTTM;
    private String context;
    private String objectType;

    public ServiceURL() {
    }

    public ServiceURL(String service, String servletContext, String servlet, Date updatedDTTM, String context) {
        this.service = service;
        this.servletContext = servletContext;
        this.servlet = servlet;
        this.updatedDTTM = updatedDTTM;
        this.context = context;
    }

    /**
     * @return the servlet context and the servlet, joined by one '/'
     */
    public String getURL() {
        return servletContext.replaceAll("/+$", "") + "/" + servlet.replaceAll("^/+", "");
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServletContext() {
        return servletContext;
    }

    public void setServletContext(String servletContext) {
        this.servletContext = servletContext;
    }

    public String getServlet() {
        return servlet;
    }

    public void setServlet(String servlet) {
        this.servlet = servlet;
    }

    public Date getUpdatedDTTM() {
        return updatedDTTM;
    }

    public void setUpdatedDTTM(Date updatedDTTM) {
        this.updatedDTTM = updatedDTTM;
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

    @Override
    public String toString() {
        return "ServiceURL(context=" + context + ", service=" + service + ", objectType=" + objectType
            + ", url=" + servletContext + " " + servlet + ", updated=" + updatedDTTM + ")";
    }
}
