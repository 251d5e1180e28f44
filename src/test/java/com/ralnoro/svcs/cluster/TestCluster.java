/*
 * Shared helpers for the cluster tests: start a Node on the test-node.xml context, read the URLs
 * held by the one static registry, poll until a service has the expected number of URLs, and build
 * a plain HTTP invoker proxy to one URL. Every test that publishes or deletes through REGISTRY
 * shares it with the others.
 */
package com.ralnoro.svcs.cluster;

import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;
import com.ralnoro.svcs.cluster.example.Node;

import java.util.ArrayList;
import java.util.List;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * Starts test nodes and reads what they published.
 */
public final class TestCluster {
	public static final ServiceURLDAO REGISTRY = new ServiceURLDAO();

	private TestCluster() {
	}

	public static Node start(String name, String contextPath) throws Exception {
		return new Node(name, "classpath:test-node.xml", contextPath).start();
	}

	/**
	 * Builds a lookup ServiceURL from context, interface name and object type (null where a test
	 * has none), and keeps only the URL strings of the matches.
	 */
	public static List<String> urls(String context, Class<?> service, String objectType) {
		ServiceURL request = new ServiceURL();
		request.setContext(context);
		request.setService(service.getName());
		request.setObjectType(objectType);
		List<String> urls = new ArrayList<String>();
		for (ServiceURL published : REGISTRY.getServiceURLsForContextServiceObjectType(request)) {
			urls.add(published.getURL());
		}
		return urls;
	}

	/** Waits until count URLs are published for the service, and returns them. */
	public static List<String> await(String context, Class<?> service, String objectType, int count)
			throws InterruptedException {
		for (int i = 0; ; i++) {
			List<String> urls = urls(context, service, objectType);
			// At most 501 tries, 20 ms apart, so about ten seconds; after the last try the list is
			// returned even if its size is not count.
			if (urls.size() == count || i == 500) {
				return urls;
			}
			Thread.sleep(20);
		}
	}

	/** A plain HTTP invoker proxy to one URL. */
	public static <T> T proxy(Class<T> serviceInterface, String url) {
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceInterface(serviceInterface);
		factory.setServiceUrl(url);
		// Builds the proxy, so it must run before getObject.
		factory.afterPropertiesSet();
		return serviceInterface.cast(factory.getObject());
	}
}
