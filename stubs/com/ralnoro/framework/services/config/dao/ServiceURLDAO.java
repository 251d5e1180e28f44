/*
 * Stand-in for the configuration manager's registry of published services, which cannot
 * be had: an in-memory store, shared by every instance in this JVM. Records are copied
 * in and out, as a database would.
 */
package com.ralnoro.framework.services.config.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.BeanUtils;

public class ServiceURLDAO {

    private static final List<ServiceURL> serviceURLs = new ArrayList<ServiceURL>();
    private static final List<ServiceAlias> aliases = new ArrayList<ServiceAlias>();

    /** @return the stored URL with the same context, service, servlet context, servlet and object type */
    public ServiceURL getServiceURL(ServiceURL request) {
        synchronized (serviceURLs) {
            ServiceURL stored = findServiceURL(request, true);
            return (null != stored) ? copy(stored, new ServiceURL()) : null;
        }
    }

    public boolean addServiceURL(ServiceURL serviceURL) {
        synchronized (serviceURLs) {
            return null == findServiceURL(serviceURL, true) && serviceURLs.add(copy(serviceURL, new ServiceURL()));
        }
    }

    /** Refreshes the date of the stored URL. */
    public boolean updateServiceURL(ServiceURL serviceURL) {
        synchronized (serviceURLs) {
            ServiceURL stored = findServiceURL(serviceURL, true);
            if (null != stored) {
                stored.setUpdatedDTTM(new Date());
            }
            return null != stored;
        }
    }

    /** Deletes the stored URL with the same context, service, servlet context and servlet. */
    public boolean delete(ServiceURL serviceURL) {
        synchronized (serviceURLs) {
            return serviceURLs.remove(findServiceURL(serviceURL, false));
        }
    }

    /** @return copies of the stored URLs with the same context, service and object type; never null */
    public List<ServiceURL> getServiceURLsForContextServiceObjectType(ServiceURL request) {
        List<ServiceURL> found = new ArrayList<ServiceURL>();
        synchronized (serviceURLs) {
            for (ServiceURL stored : serviceURLs) {
                if (Objects.equals(stored.getContext(), request.getContext())
                    && Objects.equals(stored.getService(), request.getService())
                    && Objects.equals(stored.getObjectType(), request.getObjectType())) {
                    found.add(copy(stored, new ServiceURL()));
                }
            }
        }
        return found;
    }

    /** @return the stored alias with the same context, service interface and object type */
    public ServiceAlias getAlias(ServiceAlias request) {
        synchronized (aliases) {
            ServiceAlias stored = findAlias(request);
            return (null != stored) ? copy(stored, new ServiceAlias()) : null;
        }
    }

    public boolean addAlias(ServiceAlias alias) {
        synchronized (aliases) {
            return null == findAlias(alias) && aliases.add(copy(alias, new ServiceAlias()));
        }
    }

    public boolean updateAlias(ServiceAlias alias) {
        synchronized (aliases) {
            ServiceAlias stored = findAlias(alias);
            if (null == stored || stored.isEquivalent(alias)) {
                return false;
            }
            copy(alias, stored);
            return true;
        }
    }

    private static ServiceURL findServiceURL(ServiceURL request, boolean matchObjectType) {
        for (ServiceURL stored : serviceURLs) {
            if (Objects.equals(stored.getContext(), request.getContext())
                && Objects.equals(stored.getService(), request.getService())
                && Objects.equals(stored.getServletContext(), request.getServletContext())
                && Objects.equals(stored.getServlet(), request.getServlet())
                && (!matchObjectType || Objects.equals(stored.getObjectType(), request.getObjectType()))) {
                return stored;
            }
        }
        return null;
    }

    private static ServiceAlias findAlias(ServiceAlias request) {
        for (ServiceAlias stored : aliases) {
            if (Objects.equals(stored.getContext(), request.getContext())
                && Objects.equals(stored.getServiceInterface(), request.getServiceInterface())
                && Objects.equals(stored.getObjectType(), request.getObjectType())) {
                return stored;
            }
        }
        return null;
    }

    private static <T> T copy(Object source, T target) {
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
