/*
 * Viewer services published per object type by one node started for the whole class, looked up
 * through DiscoveredServices and DiscoveredServicesMap. The tests check that local content beans
 * of a client context come before published ones, that aliases are followed both from the registry
 * and from ContentAliasExporter beans, that an alias loop ends without a service, and that the
 * alias publisher replaces an alias that changed.
 */
package com.ralnoro.svcs.cluster.httpinvoker.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.services.config.dao.ServiceAlias;
import com.ralnoro.svcs.cluster.TestCluster;
import com.ralnoro.svcs.cluster.balance.RandomPolicy;
import com.ralnoro.svcs.cluster.example.Node;
import com.ralnoro.svcs.cluster.services.ReportViewer;
import com.ralnoro.svcs.cluster.services.Viewer;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class ContentServicesTest {
	/**
	 * The registry context under which content service URLs are published.
	 */
	private static final String CONTENT_SERVICES = "/sas/auto/content/services/";

	/**
	 * A local content service for the object type note, put into each client context.
	 */
	@Content(objectTypes = "note")
	public static class NoteViewer implements Viewer {
		public String view(String content) {
			return "note " + content;
		}
	}

	private static Node node;

	@BeforeClass
	public static void startNode() throws Exception {
		node = TestCluster.start("node1", "/app/remote");
		// Waits for the text/plain export, so the tests can read the published URLs at once.
		TestCluster.await(CONTENT_SERVICES, Viewer.class, "text/plain", 1);
	}

	@AfterClass
	public static void stopNode() throws Exception {
		node.stop();
	}

	@Test
	public void publishesOneExporterPerObjectType() {
		for (String objectType : Arrays.asList("report", "text/plain")) {
			String url = TestCluster.urls(CONTENT_SERVICES, Viewer.class, objectType).get(0);
			// Each object type gets its own exporter, at the interface name, a dash and the type;
			// both answer as the report viewer.
			assertEquals("/app/remote/" + Viewer.class.getName() + "-" + objectType, url.substring(url.indexOf("/app/")));
			assertEquals("report Q3", TestCluster.proxy(Viewer.class, url).view("Q3"));
		}
	}

	/**
	 * A lookup that hangs fails after ten seconds instead of blocking the run.
	 */
	@Test(timeout = 10000)
	public void findsLocalServicesThenPublishedOnesByObjectType() {
		DiscoveredServices<Viewer> services = discoveredServices();
		GenericApplicationContext client = clientContext(services);
		DiscoveredServicesMap<Viewer> map = new DiscoveredServicesMap<Viewer>(Viewer.class);
		ReportViewer given = new ReportViewer();
		map.addService("report", given);
		// Registered before refresh like the post processor, so that afterwards the map also knows
		// the local NoteViewer.
		client.getBeanFactory().registerSingleton("map", map);
		client.refresh();

		NoteViewer local = client.getBean(NoteViewer.class);
		// The local bean wins for its own type; text/plain has no local bean and comes from the
		// published export.
		assertSame(local, services.getService("note"));
		assertEquals("report Q3", services.getService("text/plain").view("Q3"));
		assertNull(services.getService("video"));

		assertSame(local, map.getService("note"));
		assertSame(given, map.getService("report"));
		// An unknown type gives null, not an exception.
		assertNull(map.getService("video"));
		client.close();
	}

	@Test
	public void followsAliasesFromTheRegistryAndTheContext() {
		ServiceAlias memo = alias("memo", null);
		// The registry must already map memo to report; this test does not add that alias.
		assertEquals("report", TestCluster.REGISTRY.getAlias(memo).getAliasType());
		DiscoveredServices<Viewer> services = discoveredServices();
		assertEquals("report Q3", services.getService("memo").view("Q3"));

		DiscoveredServicesMap<Viewer> map = new DiscoveredServicesMap<Viewer>(Viewer.class);
		map.setServiceURLDAO(TestCluster.REGISTRY);
		GenericApplicationContext client = clientContext(map);
		ContentAliasExporter minutes = new ContentAliasExporter();
		minutes.setServiceInterface(Viewer.class.getName());
		minutes.setObjectType("minutes");
		minutes.setAliasType("note");
		client.registerBean("minutes", ContentAliasExporter.class, () -> minutes);
		// The alias exporter is a bean of the client context; the map must learn minutes to note
		// from it.
		client.refresh();
		ReportViewer report = new ReportViewer();
		map.addService("report", report);
		// memo resolves through the registry alias to report and finds the service added after
		// refresh.
		assertSame(report, map.getService("memo"));
		assertSame(client.getBean(NoteViewer.class), map.getService("minutes"));
		client.close();
	}

	@Test
	public void anAliasLoopEndsWithoutAService() {
		TestCluster.REGISTRY.addAlias(alias("ping", "pong"));
		TestCluster.REGISTRY.addAlias(alias("pong", "ping"));
		// ping and pong point at each other; the lookup must end and give null. Both aliases stay
		// in the shared registry.
		assertNull(discoveredServices().getService("ping"));
	}

	@Test
	public void theAliasPublisherUpdatesAnAliasThatChanged() {
		ContentAliasPublisher publisher = new ContentAliasPublisher();
		publisher.setServiceURLDAO(TestCluster.REGISTRY);
		ContentAliasExporter draft = new ContentAliasExporter();
		draft.setServiceInterface(Viewer.class.getName());
		draft.setObjectType("draft");
		draft.setAliasType("memo");
		publisher.postProcessAfterInitialization(draft, "draft");
		draft.setAliasType("note");
		publisher.postProcessAfterInitialization(draft, "draft");
		// Publishing the same exporter again after its alias type changed must replace memo with
		// note.
		assertEquals("note", TestCluster.REGISTRY.getAlias(alias("draft", null)).getAliasType());
	}

	private static DiscoveredServices<Viewer> discoveredServices() {
		RandomPolicy policy = new RandomPolicy();
		policy.setServiceURLDAO(TestCluster.REGISTRY);
		DiscoveredServices<Viewer> services = new DiscoveredServices<Viewer>(Viewer.class);
		services.setServiceURLDAO(TestCluster.REGISTRY);
		services.setLoadBalancePolicy(policy);
		return services;
	}

	/** A client context holding the post processor and a local content service. */
	private static GenericApplicationContext clientContext(Object postProcessor) {
		GenericApplicationContext client = new GenericApplicationContext();
		client.getBeanFactory().registerSingleton("discovered", postProcessor);
		client.registerBean(NoteViewer.class);
		return client;
	}

	/**
	 * A null aliasType makes a lookup key for getAlias rather than an alias to add.
	 */
	private static ServiceAlias alias(String objectType, String aliasType) {
		ServiceAlias alias = new ServiceAlias();
		alias.setContext(ContentAliasPublisher.SAS_AUTO_CONTENT_ALIASES);
		alias.setServiceInterface(Viewer.class.getName());
		alias.setObjectType(objectType);
		alias.setAliasType(aliasType);
		return alias;
	}
}
