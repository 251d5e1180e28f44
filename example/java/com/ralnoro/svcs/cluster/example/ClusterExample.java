/*
 * Runs a two-node cluster demo. Each Node starts a Jetty server from the same Spring XML context,
 * and main polls the ServiceURLDAO until two Greeter URLs are registered under the auto-services
 * context. It then builds an AutoDiscoveredHttpService around the load-balance policy bean from
 * ClientAccessProxyHelper and prints one greeting per argument. Finally it stops both nodes and
 * prints what the registry still holds for Greeter.
 */
package com.ralnoro.svcs.cluster.example;

import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;
import com.ralnoro.svcs.cluster.balance.LoadBalancePolicyInterface;
import com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService;
import com.ralnoro.svcs.cluster.httpinvoker.ClientAccessProxyHelper;
import com.ralnoro.svcs.cluster.httpinvoker.ServicePublisher;

/**
 * Starts two nodes that publish a {@link Greeter}, greets each name given on the
 * command line through the cluster, then stops the nodes.
 */
public class ClusterExample {
	public static void main(String[] args) throws Exception {
		Node first = new Node("node1", "classpath:example-node.xml").start();
		Node second = new Node("node2", "classpath:example-node.xml").start();

		ServiceURLDAO registry = new ServiceURLDAO();
		ServiceURL published = new ServiceURL();
		published.setContext(ServicePublisher.SAS_AUTO_SERVICES);
		published.setService(Greeter.class.getName());
		System.out.println("Waiting for both nodes to publish " + Greeter.class.getName() + "...");
		// Each node registers its own URL once its context starts; the loop checks every 200 ms
		// and has no time limit.
		while (registry.getServiceURLsForContextServiceObjectType(published).size() < 2) {
			Thread.sleep(200);
		}

		ClientAccessProxyHelper helper = new ClientAccessProxyHelper();
		AutoDiscoveredHttpService service = new AutoDiscoveredHttpService(
			(LoadBalancePolicyInterface) helper.getBean("loadBalancePolicy"), Greeter.class.getName());
		// The service is built outside a Spring container, so its init hook must run before
		// getObject returns a proxy.
		service.afterPropertiesSet();
		Greeter greeter = (Greeter) service.getObject();
		// With no arguments no remote call is made.
		for (String name : args) {
			System.out.println(greeter.greet(name));
		}

		first.stop();
		second.stop();
		System.out.println("Registry after the nodes stopped: "
			+ registry.getServiceURLsForContextServiceObjectType(published));
	}
}
