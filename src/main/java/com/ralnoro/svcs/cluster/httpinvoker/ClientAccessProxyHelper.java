package com.ralnoro.svcs.cluster.httpinvoker;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This class resolves the bean definitions for use by client proxies
 * Beans are scoped like this within this class, not within the
 * <code>Spring</code> context with which this class is most
 * likely to be used.
 *
 */
public class ClientAccessProxyHelper {
  
  private ClassPathXmlApplicationContext _clientAccessProxyContext;
  
  public ClientAccessProxyHelper() { }
  
  /**
   * Routine that returns the bean with the given name from the
   * client access proxy context, loading the context on first use.
   * @param beanName the name of the bean to resolve
   * @return the resolved bean
   */
  public synchronized Object getBean(String beanName) {
    // Loaded once per helper instance on first use. The synchronized method keeps concurrent
    // callers from creating two contexts.
    if (_clientAccessProxyContext == null) {
      final String contextName = "client-access-proxy-config.xml";
      // getClass() is used, so a subclass in another package looks in its own package folder.
      final String packageName = this.getClass().getPackage().getName();
      final int packageNameL = packageName.length();
      final int bufL = packageNameL + contextName.length() + 1;
      final StringBuilder buf = new StringBuilder(bufL);
      buf.append(packageName);

      // Convert package name to folder path.
      for (int i=0; i < packageNameL; i++) {
        if (buf.charAt(i) == '.') {
          buf.setCharAt(i, '/');
        }
      }

      // Now append file separator and actual context file name
      buf.append('/').append(contextName);

      // For this package: com/ralnoro/svcs/cluster/httpinvoker/client-access-proxy-config.xml.
      final String contextPath = buf.toString();
      _clientAccessProxyContext = new ClassPathXmlApplicationContext(contextPath);
    }

    return _clientAccessProxyContext.getBean(beanName);
  }
  
}
