/*
 * Stateful calls against two nodes started once for the class. Drop-box keys carry the URI of the
 * node that stored an item and take the matching call back there, a Tally opened as a stateful
 * object is reached at its node through a route in SessionRouteHolder until closed, and
 * SessionUtilityService pings the nodes behind the routes.
 */
package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.cluster.TestCluster;
import com.ralnoro.svcs.cluster.balance.LoadBalancePolicyInterface;
import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;
import com.ralnoro.svcs.cluster.example.Node;
import com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService;
import com.ralnoro.svcs.cluster.httpinvoker.ClientAccessProxyHelper;
import com.ralnoro.svcs.cluster.httpinvoker.ServicePublisher;
import com.ralnoro.svcs.cluster.services.Locker;
import com.ralnoro.svcs.cluster.services.Tally;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Two nodes, each under its own context path so that the client keeps one session
 * cookie for each; node1's sessions last 900 seconds, node2's 1200.
 */
public class StatefulRoutingTest {
	/**
	 * One helper for all tests; its policy and request executor beans are shared between them.
	 */
	private static final ClientAccessProxyHelper helper = new ClientAccessProxyHelper();
	private static final List<Node> nodes = new ArrayList<Node>();

	@BeforeClass
	public static void startNodes() throws Exception {
		// A JVM-wide cookie store, so the client keeps each node's session cookie between calls;
		// removed after the class.
		CookieHandler.setDefault(new CookieManager());
		start("node1", 900);
		start("node2", 1200);
		TestCluster.await(ServicePublisher.SAS_AUTO_SERVICES, Tally.class, null, 2);
	}

	@AfterClass
	public static void stopNodes() throws Exception {
		for (Node node : nodes) {
			node.stop();
		}
		CookieHandler.setDefault(null);
	}

	private static Node start(String name, int sessionSeconds) throws Exception {
		// The node name becomes the first path segment, which nodeOf reads back from any URI of
		// the node.
		Node node = new Node(name, "classpath:test-node.xml", "/" + name + "/remote");
		// Set before start; the keep-alive test depends on these values.
		node.getHandler().getSessionHandler().setMaxInactiveInterval(sessionSeconds);
		nodes.add(node.start());
		return node;
	}

	private static String nodeOf(URI uri) {
		// For a path /node1/remote/... the split gives "", "node1", ..., so index 1 is the node.
		return uri.getPath().split("/")[1];
	}

	private static <T> T proxy(AutoDiscoveredHttpService service, Class<T> serviceInterface) {
		// The executor must be set before afterPropertiesSet, which builds the proxy getObject
		// returns.
		service.setHttpInvokerRequestExecutor((HttpInvokerRequestExecutor) helper.getBean("httpInvokerRequestExecutor"));
		service.afterPropertiesSet();
		return serviceInterface.cast(service.getObject());
	}

	private static Tally tallies(StickyRandomPolicy policy) {
		AutoDiscoveredCreatesStatefulHttpService service = new AutoDiscoveredCreatesStatefulHttpService(
			policy, Tally.class.getName());
		// Marks open as the method whose result is a stateful object; its map value is left empty.
		service.setReturnsStatefulMethodsMap(Collections.<String, Object>singletonMap("open", ""));
		return proxy(service, Tally.class);
	}

	@Test
	public void aDropBoxKeyTakesTheCallBackToTheNodeThatStoredTheItem() {
		Locker locker = proxy(new AutoDiscoveredHttpService(
			(StickyRandomPolicy) helper.getBean("loadBalancePolicy"), Locker.class.getName()), Locker.class);
		Set<String> storedOn = new HashSet<String>();
		// Stores until both nodes have been used, at most 40 times; each take must reach the node
		// named in the key.
		for (int i = 0; i < 40 && storedOn.size() < 2; i++) {
			String key = locker.store("coat" + i);
			String node = nodeOf(StickyRandomPolicy.getStatefulServiceURI(key));
			assertEquals("coat" + i + " from " + node, locker.take(key));
			storedOn.add(node);
		}
		assertEquals(2, storedOn.size());
	}

	@Test
	public void aKeyOfAStoppedNodeFailsItsCallAloneAndLeavesNoTargetForTheNextCall() {
		Locker locker = proxy(new AutoDiscoveredHttpService(
			(StickyRandomPolicy) helper.getBean("loadBalancePolicy"), Locker.class.getName()), Locker.class);
		try {
			// Nothing listens on port 1, so this take fails; the next store and take must go
			// normally, not to the dead node.
			locker.take(StickyRandomPolicy.createDropBoxKey("lost", URI.create("http://localhost:1/gone/remote")));
			fail();
		} catch (IllegalStateException expected) {
		}
		String key = locker.store("hat");
		assertEquals("hat from " + nodeOf(StickyRandomPolicy.getStatefulServiceURI(key)), locker.take(key));
	}

	@Test
	public void aDropBoxKeyMethodGoesThroughAPolicyThatIsNotCacheBased() {
		final String url = TestCluster.urls(ServicePublisher.SAS_AUTO_SERVICES, Locker.class, null).get(0);
		// A policy that always gives one URL and is not cache based; store and take must still
		// work through it.
		Locker locker = proxy(new AutoDiscoveredHttpService(new LoadBalancePolicyInterface() {
			public Object choose(Object info) {
				return url;
			}

			public void affirm(Object info, Object instance) {
			}

			public void remove(Object info, Object instance) {
			}
		}, Locker.class.getName()), Locker.class);
		assertEquals("cap from " + nodeOf(URI.create(url)), locker.take(locker.store("cap")));
	}

	@Test
	public void callsOnAStatefulObjectReachTheNodeThatCreatedIt() {
		List<URI> routes = new ArrayList<URI>(SessionRouteHolder.getRoutes());
		Tally tally = tallies((StickyRandomPolicy) helper.getBean("loadBalancePolicy")).open();
		List<URI> opened = new ArrayList<URI>(SessionRouteHolder.getRoutes());
		opened.removeAll(routes);
		// Opening adds exactly one route, naming its node; routes left by other tests stay in the
		// holder.
		assertEquals(1, opened.size());
		String node = nodeOf(opened.get(0));
		for (int total = 1; total <= 6; total++) {
			// Each add of 1 reaches the same object, so the total counts 1 to 6 on one node.
			assertEquals(total + " on " + node, tally.add(1));
		}
		tally.close();
		assertEquals(routes.size(), SessionRouteHolder.getRoutes().size());
	}

	@Test
	public void keepAlivesReachTheNodesBehindTheRoutesAndDropAStoppedOne() throws Exception {
		Node third = start("node3", 60);
		TestCluster.await(ServicePublisher.SAS_AUTO_SERVICES, Tally.class, null, 3);
		StickyRandomPolicy policy = new StickyRandomPolicy();
		policy.setServiceURLDAO(TestCluster.REGISTRY);
		Tally tallies = tallies(policy);
		Set<String> holding = new HashSet<String>();
		for (int i = 0; i < 60 && holding.size() < 3; i++) {
			// add(0) answers "<total> on <node>", so the part after " on " is the node holding the
			// new object; opens until all three nodes hold one, at most 60 times.
			holding.add(tallies.open().add(0).split(" on ")[1]);
		}
		assertEquals(3, holding.size());
		third.stop();

		SessionUtilityService keepAlive = new SessionUtilityService();
		keepAlive.setUseLocalSessionHolder(true);
		keepAlive.setServiceURLDAO(TestCluster.REGISTRY);
		// Answers the keep-alive setting as true for the one group name it checks; any other name
		// gets empty settings.
		keepAlive.setConfigurationService(new ConfigurationServiceInterface() {
			public Properties getSettings(String name) {
				Properties settings = new Properties();
				if ("SAS Application Infrastructure".equals(name)) {
					settings.setProperty("Policy.AllowServiceKeepAlives", "true");
				}
				return settings;
			}
		});
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setMaxInactiveInterval(3600);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			// 900 is the smallest of the request session's 3600 and the 900 and 1200 of the two
			// running nodes; node3's 60 would be smaller, so it no longer counts.
			assertEquals(900, keepAlive.sessionCheck());
		} finally {
			// The request attributes are bound to the thread and must not leak into later tests.
			RequestContextHolder.resetRequestAttributes();
		}
		Set<String> routed = new HashSet<String>();
		for (URI route : SessionRouteHolder.getRoutes()) {
			routed.add(nodeOf(route));
		}
		// The route to the stopped node3 must be gone, those to node1 and node2 kept.
		assertTrue(routed.contains("node1") && routed.contains("node2") && !routed.contains("node3"));
	}
}
