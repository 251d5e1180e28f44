/*
 * Checks that the helper's load-balance policy and request executor, used together by an
 * AutoDiscoveredHttpService, reach the one Greeter published by a started node.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ralnoro.svcs.cluster.TestCluster;
import com.ralnoro.svcs.cluster.balance.LoadBalancePolicyInterface;
import com.ralnoro.svcs.cluster.example.Greeter;
import com.ralnoro.svcs.cluster.example.Node;

import org.junit.Test;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;

public class ClientAccessProxyHelperTest {

	@Test
	public void givesAPolicyAndExecutorThatReachAPublishedNode() throws Exception {
		Node node = TestCluster.start("node1", "/app/remote");
		try {
			String url = TestCluster.await(ServicePublisher.SAS_AUTO_SERVICES, Greeter.class, null, 1).get(0);
			ClientAccessProxyHelper helper = new ClientAccessProxyHelper();
			LoadBalancePolicyInterface policy = (LoadBalancePolicyInterface) helper.getBean("loadBalancePolicy");
			// Asking twice for the policy must give the same instance.
			assertSame(policy, helper.getBean("loadBalancePolicy"));
			// With one published URL the policy can only choose it; the key is the registry
			// context followed by the interface name.
			assertEquals(url, policy.choose(ServicePublisher.SAS_AUTO_SERVICES + Greeter.class.getName()));

			AutoDiscoveredHttpService service = new AutoDiscoveredHttpService(policy, Greeter.class.getName());
			service.setHttpInvokerRequestExecutor((HttpInvokerRequestExecutor) helper.getBean("httpInvokerRequestExecutor"));
			// Must come after the executor is set and before getObject.
			service.afterPropertiesSet();
			// The greeting names node1, the name the Node passed to its context.
			assertEquals("Hello, Ann, from node1", ((Greeter) service.getObject()).greet("Ann"));
		} finally {
			node.stop();
		}
	}
}
