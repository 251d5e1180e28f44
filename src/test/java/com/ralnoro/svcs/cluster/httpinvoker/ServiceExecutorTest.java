/*
 * Drives ServiceExecutor with a RandomPolicy over two URLs published straight into the shared
 * registry, one of which always fails with RetryableException. Calls must end on the working URL,
 * the failing one must leave the policy's choice, and other exceptions must reach the caller
 * unchanged.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.svcs.cluster.TestCluster;
import com.ralnoro.svcs.cluster.balance.RandomPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceExecutorTest {
	private static final String SERVICE = "com.example.Ledger";
	private static final String KEY = ServicePublisher.SAS_AUTO_SERVICES + SERVICE;
	/**
	 * Equal to the URLs publish builds from the two servlet contexts, so the callback can tell
	 * them apart.
	 */
	private static final String DOWN = "http://node-a:8080/app/remote/" + SERVICE;
	private static final String UP = "http://node-b:8080/app/remote/" + SERVICE;

	private final List<ServiceURL> published = new ArrayList<ServiceURL>();
	private final RandomPolicy policy = new RandomPolicy();
	private final ServiceExecutor executor = new ServiceExecutor();

	@Before
	public void publish() {
		for (String servletContext : new String[] {"http://node-a:8080/app/remote", "http://node-b:8080/app/remote"}) {
			ServiceURL url = ServicePublisher.newServiceURL(SERVICE, servletContext, "/" + SERVICE, new Date(),
				ServicePublisher.SAS_AUTO_SERVICES);
			TestCluster.REGISTRY.addServiceURL(url);
			published.add(url);
		}
		policy.setServiceURLDAO(TestCluster.REGISTRY);
		executor.setLoadBalancePolicy(policy);
	}

	@After
	public void unpublish() {
		for (ServiceURL url : published) {
			TestCluster.REGISTRY.delete(url);
		}
	}

	@Test
	public void retriesAfterRetryableFailuresAndRemovesAUrlThatKeepsFailing() throws Throwable {
		// With 1, a single retryable failure is enough for the second loop to expect DOWN out of
		// the choice.
		executor.setMaximumFailuresPerUrl(1);
		final List<String> called = Collections.synchronizedList(new ArrayList<String>());
		ServiceCallback callback = new ServiceCallback() {
			public void callService(String url) throws RetryableException {
				called.add(url);
				if (DOWN.equals(url)) {
					throw new RetryableException("down");
				}
			}
		};
		for (int i = 0; i < 30; i++) {
			called.clear();
			executor.executeService(KEY, SERVICE, callback);
			// Whether or not DOWN was tried first, the last URL called must be UP: a retryable
			// failure leads to another try.
			assertEquals(UP, called.get(called.size() - 1));
		}
		for (int i = 0; i < 20; i++) {
			// Twenty random choices all give UP, so DOWN is no longer a candidate.
			assertEquals(UP, policy.choose(KEY));
		}
	}

	@Test
	public void passesOtherCallbackExceptionsToTheCaller() throws Throwable {
		final IllegalStateException problem = new IllegalStateException("refused");
		try {
			executor.executeService(KEY, SERVICE, new ServiceCallback() {
				public void callService(String url) {
					// Not a RetryableException, so there is no retry and the same instance must
					// come out.
					throw problem;
				}
			});
			fail();
		} catch (IllegalStateException e) {
			assertSame(problem, e);
		}
	}
}
