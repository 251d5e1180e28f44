package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages the relationship between a stateful objects id and the server on which is
 * resides. Implemented as an instance of ConcurrentMap allowing safe concurrent
 * access (works like the ConcurrentHashMap).
 */
public class SessionRouteHolder
{
    /**
     * One map for the whole JVM, shared by every service. Entries go only through the removal
     * methods below.
     */
    private static ConcurrentMap<String, URI> routes = new ConcurrentHashMap<String, URI>();

    /**
     * Adds the id for this stateful object and the stateful objects uri as a
     * key value pair in the map. Ignores duplicate keys (returns without writing
     * over a matching stateful objects ID)
     *
     * @param statefulId The id to be mapped.
     * @param route The uri of the server it exists on
     */
    public static void putRoute(String statefulId, URI route)
    {
        // The first route for an id wins. ConcurrentHashMap throws NullPointerException for a null
        // id or route.
        routes.putIfAbsent(statefulId, route);
    }

    /**
     * Returns the collection of all the routes (ie server node uri's).
     *
     * @return {@link java.util.Collection} of all <code>routes</code>.
     */
    public static Collection<URI> getRoutes()
    {
        // This is a live view that reflects later puts and removals.
        return routes.values();
    }

    /**
     * This stateful service is no longer stateful so drop its route.
     * 
     * @param id statefulServiceId
     *
     */
    public static void removeRouteIfPresent(String id)
    {
        // A null id throws NullPointerException, as ConcurrentHashMap rejects null keys.
        routes.remove(id);
    }

    /**
     * Removes all entries from the map of which the URI is a value
     *
     * @param uri The particular value to be removed from the node map
     */
    public static void removeUriIfPresent(URI uri)
    {
        if (null == uri) {
            return;
        }
        // The iterator is weakly consistent, so concurrent puts cause no
        // ConcurrentModificationException. Removal goes through it, and entries added during the
        // scan may be missed.
        Iterator<Map.Entry<String, URI>> entryIt = routes.entrySet().iterator();
        while (entryIt.hasNext()) {
            Map.Entry<String, URI> entry = entryIt.next();
            if (uri.equals(entry.getValue())) {
                entryIt.remove();
            }
        }
    }
}
