/*
 * Checks the load-balance policies against the shared registry, with URLs published straight into
 * it rather than by nodes: drop-box key parsing, choice steered by the static selection target,
 * and the error for a key with no URLs. Each test deletes what it published and clears the
 * selection target afterwards.
 */
package com.ralnoro.svcs.cluster.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.svcs.cluster.TestCluster;
import com.ralnoro.svcs.cluster.httpinvoker.ServicePublisher;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StickyRandomPolicyTest {
	private static final String SERVICE = "com.example.Atlas";
	private static final String KEY = ServicePublisher.SAS_AUTO_SERVICES + SERVICE;

	private final List<ServiceURL> published = new ArrayList<ServiceURL>();

	private String publish(String servletContext) {
		// choose hands back the same string as getURL, so that is what the tests compare against.
		ServiceURL url = ServicePublisher.newServiceURL(SERVICE, servletContext, "/" + SERVICE, new Date(),
			ServicePublisher.SAS_AUTO_SERVICES);
		TestCluster.REGISTRY.addServiceURL(url);
		published.add(url);
		return url.getURL();
	}

	@After
	public void unpublish() {
		// The selection target is static, so one left set would steer the choices of later tests.
		StickyRandomPolicy.clearSelectionTarget();
		for (ServiceURL url : published) {
			TestCluster.REGISTRY.delete(url);
		}
	}

	@Test
	public void onlyTaggedKeysWithAnIdAreDropBoxKeys() {
		// The id may hold & and =, and parsing must give it back whole; a key made without a node
		// URI has no stateful URI.
		String key = StickyRandomPolicy.createDropBoxKey("a&b=c", null);
		assertTrue(StickyRandomPolicy.isDropBoxKey(key));
		assertEquals("a&b=c", StickyRandomPolicy.parseDropBoxKey(key).getProperty(StickyRandomPolicy.DROP_BOX_KEY_ID));
		assertNull(StickyRandomPolicy.getStatefulServiceURI(key));
		// Without the tag, or with the tag but no id property, a string is not a drop-box key;
		// null is not one either.
		assertFalse(StickyRandomPolicy.isDropBoxKey("dropboxid=1"));
		assertFalse(StickyRandomPolicy.isDropBoxKey("{sas-svcsDropBoxKey}other=1"));
		assertFalse(StickyRandomPolicy.isDropBoxKey(null));
	}

	@Test
	public void aSelectionTargetChoosesTheUrlOfItsNodeOrNone() {
		publish("http://localhost:8001/app/remote");
		String second = publish("http://localhost:8002/app/remote");
		StickyRandomPolicy policy = new StickyRandomPolicy();
		policy.setServiceURLDAO(TestCluster.REGISTRY);

		StickyRandomPolicy.setSelectionTarget(URI.create("http://localhost:8002/app/remote/com.example.Other"));
		// The target matches by node: its path names another service, yet the URL on port 8002 is
		// chosen.
		assertEquals(second, policy.choose(KEY));
		// Same host and port but another context: no published URL belongs to that node, and the
		// failure must not be the no-URLs exception.
		StickyRandomPolicy.setSelectionTarget(URI.create("http://localhost:8002/app/other/" + SERVICE));
		try {
			policy.choose(KEY);
			fail();
		} catch (IllegalStateException expected) {
			assertFalse(expected instanceof ZeroResultsException);
		}
	}

	@Test
	public void aKeyWithoutUrlsIsNamedAndReadAgainOncePublished() {
		RandomPolicy policy = new RandomPolicy();
		policy.setServiceURLDAO(TestCluster.REGISTRY);
		try {
			policy.choose(KEY);
			fail();
		} catch (ZeroResultsException expected) {
			assertTrue(expected.getMessage().contains(KEY));
		}
		// The same policy must see a URL published after its empty lookup.
		assertEquals(publish("http://localhost:8001/app/remote"), policy.choose(KEY));
	}
}
