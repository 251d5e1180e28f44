/*
 * Starts one node and checks its Greeter export: published under the node's own address once it
 * answers, reachable directly, and gone from the registry once the node stops.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.cluster.PublisherHelper;
import com.ralnoro.svcs.cluster.TestCluster;
import com.ralnoro.svcs.cluster.example.Greeter;
import com.ralnoro.svcs.cluster.example.Node;

import java.util.Collections;

import org.junit.Test;

public class PublishingTest {

	@Test
	public void publishesTheExportersOnceTheNodeAnswersAndUnpublishesThemOnClose() throws Exception {
		Node node = TestCluster.start("node1", "/app/remote");
		// The address the node should publish: publish host, the connector's port and the context
		// path.
		String servletContext = "http://" + PublisherHelper.getHost() + ":" + node.getPort() + "/app/remote";
		try {
			assertEquals(Collections.singletonList(servletContext + "/" + Greeter.class.getName()),
				TestCluster.await(ServicePublisher.SAS_AUTO_SERVICES, Greeter.class, null, 1));
			// The availability endpoint is served in the same servlet context as the exports.
			assertTrue(TestCluster.proxy(AvailabilityInterface.class, servletContext + "/availabilityCheck").check());
		} finally {
			node.stop();
		}
		// Read without waiting, so unpublishing must be done by the time stop returns.
		assertEquals(Collections.emptyList(), TestCluster.urls(ServicePublisher.SAS_AUTO_SERVICES, Greeter.class, null));
	}

	@Test
	public void exportsAPublishableBeanUnderItsInterfaceName() throws Exception {
		Node node = TestCluster.start("node1", "/app/remote");
		try {
			// Goes straight to the exporter URL, not through the registry.
			Greeter greeter = TestCluster.proxy(Greeter.class, "http://" + PublisherHelper.getHost() + ":"
				+ node.getPort() + "/app/remote/" + Greeter.class.getName());
			assertEquals("Hello, Ann, from node1", greeter.greet("Ann"));
		} finally {
			node.stop();
		}
	}
}
