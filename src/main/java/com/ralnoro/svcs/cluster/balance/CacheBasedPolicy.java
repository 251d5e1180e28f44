/*
 * Keeps one cached URL list per key, read from the ServiceURLDAO. Subclasses call getList from
 * choose. remove takes a failed URL out of the cached list, and an emptied list is read again on
 * the next getList. Keys are parsed by readList into a context, a service and an optional object
 * type.
 */
package com.ralnoro.svcs.cluster.balance;

import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.DisposableBean;

/**
 * A policy that chooses among the service URLs published in the <code>ServiceURLDAO</code>.
 * The URLs of a key are cached, and read again when the cached list is empty or older than
 * <code>sas.auto.cache.refresh.period</code> milliseconds.
 */
public abstract class CacheBasedPolicy implements LoadBalancePolicyInterface, DisposableBean {

   /**
    * Read once per instance; the default is 60000 ms.
    */
   private final long refreshPeriod = Long.getLong("sas.auto.cache.refresh.period", 60000L);

   private final Map<Object, CachedList> cache = new ConcurrentHashMap<Object, CachedList>();

   private ServiceURLDAO serviceURLDAO;

   public void setServiceURLDAO(ServiceURLDAO serviceURLDAO) {
      this.serviceURLDAO = serviceURLDAO;
   }

   public ServiceURLDAO getServiceURLDAO() {
      return serviceURLDAO;
   }

   /**
    * @param info A key, <code>&lt;publish context&gt;&lt;interface&gt;</code> or
    *        <code>&lt;publish context&gt;&lt;interface&gt;-&lt;objectType&gt;</code>.
    * @return The URLs published for the key.
    */
   protected List<String> getList(Object info) {
      CachedList cached = cache.get(info);
      // Example: with a list read at time t and the default period, a call at t+60001 reads again.
      // An empty list is read again on every call.
      if (null == cached || cached.urls.isEmpty()
          || System.currentTimeMillis() - cached.readTime > refreshPeriod) {
         // A key that is not a String fails here with a ClassCastException.
         cached = new CachedList(readList((String)info));
         cache.put(info, cached);
      }
      // The cached list itself is returned, so a later remove changes what callers hold;
      // RandomPolicy copies it with toArray first.
      return cached.urls;
   }

   /**
    * Success changes nothing; only remove alters a cached list.
    */
   public void affirm(Object info, Object instance) {
   }

   public void remove(Object info, Object instance) {
      CachedList cached = cache.get(info);
      if (null != cached) {
         cached.urls.remove(instance);
      }
   }

   public void destroy() {
      cache.clear();
   }

   private List<String> readList(String key) {
      String objectType = null;
      // The first '-' in the key splits it. Example: "ctx/a.Greeter-Cart" gives objectType "Cart"
      // and key "ctx/a.Greeter".
      int typeDelim = key.indexOf('-');
      if (typeDelim >= 0) {
         objectType = key.substring(typeDelim + 1);
         key = key.substring(0, typeDelim);
      }
      // Continuing the example, this gives service "a.Greeter" and context "ctx/". A key with no
      // '/' gives the context "" and uses the whole key as the service.
      int serviceStart = key.lastIndexOf('/') + 1;
      String service = key.substring(serviceStart);

      ServiceURL request = new ServiceURL();
      request.setContext(key.substring(0, serviceStart));
      request.setService(service);
      request.setObjectType(objectType);

      // Copy-on-write lets remove run while another thread iterates the same list.
      List<String> urls = new CopyOnWriteArrayList<String>();
      for (ServiceURL serviceURL : serviceURLDAO.getServiceURLsForContextServiceObjectType(request)) {
         urls.add(serviceURL.getURL());
      }
      return urls;
   }

   private static class CachedList {
      private final List<String> urls;
      private final long readTime = System.currentTimeMillis();

      private CachedList(List<String> urls) {
         this.urls = urls;
      }
   }
}
