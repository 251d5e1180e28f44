/*
 * Calls through an AutoDiscoveredHttpService proxy: with two nodes both must answer, after one
 * stops the other takes every call, and a non-serializable argument is refused before any node is
 * needed.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

import static org.junit.Assert.assertEquals;

import com.ralnoro.svcs.cluster.TestCluster;
import com.ralnoro.svcs.cluster.balance.RandomPolicy;
import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;
import com.ralnoro.svcs.cluster.example.Greeter;
import com.ralnoro.svcs.cluster.example.Node;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ClusterCallTest {

	public interface Echo {
		Object echo(Object value);
	}

	@Test
	public void callsReachEveryNodeAndGoOnThroughTheOthersWhenOneStops() throws Exception {
		Node first = TestCluster.start("node1", "/app/remote");
		Node second = TestCluster.start("node2", "/app/remote");
		try {
			TestCluster.await(ServicePublisher.SAS_AUTO_SERVICES, Greeter.class, null, 2);
			StickyRandomPolicy policy = new StickyRandomPolicy();
			policy.setServiceURLDAO(TestCluster.REGISTRY);
			AutoDiscoveredHttpService service = new AutoDiscoveredHttpService(policy, Greeter.class.getName());
			service.afterPropertiesSet();
			Greeter greeter = (Greeter) service.getObject();

			Set<String> answers = new HashSet<String>();
			// Up to 50 calls, stopping as soon as both nodes have answered.
			for (int i = 0; i < 50 && answers.size() < 2; i++) {
				answers.add(greeter.greet("Ann"));
			}
			assertEquals(new HashSet<String>(Arrays.asList("Hello, Ann, from node1", "Hello, Ann, from node2")), answers);

			// From here each of ten calls must succeed and come from node1.
			second.stop();
			for (int i = 0; i < 10; i++) {
				assertEquals("Hello, Ann, from node1", greeter.greet("Ann"));
			}
		} finally {
			first.stop();
			second.stop();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesANonSerializableArgumentBeforeAnyCall() {
		// The policy has no registry set; the test passes only if the argument is refused with
		// IllegalArgumentException before one would be used.
		AutoDiscoveredHttpService service = new AutoDiscoveredHttpService(new RandomPolicy(), Echo.class.getName());
		service.afterPropertiesSet();
		((Echo) service.getObject()).echo(new Object());
	}
}
