/*
 * Tests the availability checker: on a real node its checks run once the node answers on the
 * published port, and a checker still waiting on a port nobody listens on stops when destroyed
 * without running its checks. The publish port system property is set per test and cleared after
 * each.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.cluster.PublisherHelper;
import com.ralnoro.svcs.cluster.TestCluster;
import com.ralnoro.svcs.cluster.example.Node;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class AvailabilityCheckerTest {

	/** Checks, when it is run, that the node answers. */
	public static class Probe implements Runnable {
		/**
		 * Static, so whichever instance runs reports to the test; the latch opens after the first
		 * run whether or not the call succeeded.
		 */
		static final CountDownLatch ran = new CountDownLatch(1);
		static final AtomicBoolean answered = new AtomicBoolean();

		public void run() {
			try {
				// Calls the publish host at the port from the system property, so the property
				// must hold the node's port before this runs.
				answered.set(TestCluster.proxy(AvailabilityInterface.class, "http://" + PublisherHelper.getHost()
					+ ":" + PublisherHelper.getPort() + "/app/remote/availabilityCheck").check());
			} catch (Exception e) {
				answered.set(false);
			}
			ran.countDown();
		}
	}

	@After
	public void clearPort() {
		System.clearProperty("sas.auto.publish.port");
	}

	@Test
	public void runsTheChecksOnceTheNodeAnswers() throws Exception {
		Node node = new Node("node1", "classpath:availability-node.xml");
		// The connector is opened in the constructor, so its port is known and can be set before
		// start.
		System.setProperty("sas.auto.publish.port", String.valueOf(node.getPort()));
		try {
			node.start();
			assertTrue(Probe.ran.await(30, TimeUnit.SECONDS));
			assertTrue(Probe.answered.get());
		} finally {
			node.stop();
		}
	}

	@Test
	public void destroyStopsACheckerThatIsStillWaiting() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket closes when the block ends, leaving a free port that nothing listens on,
			// so the checker keeps waiting.
			System.setProperty("sas.auto.publish.port", String.valueOf(closed.getLocalPort()));
		}
		final AtomicBoolean ran = new AtomicBoolean();
		AvailabilityChecker checker = new AvailabilityChecker(Collections.<Runnable>singletonList(new Runnable() {
			public void run() {
				ran.set(true);
			}
		}));
		checker.setServletContext(new MockServletContext());
		checker.afterPropertiesSet();
		assertTrue(checkerRunning(true));
		checker.destroy();
		assertTrue(checkerRunning(false));
		assertFalse(ran.get());
	}

	/** Waits until a checker thread is running, or none is; tells whether that came. */
	private static boolean checkerRunning(boolean running) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			boolean found = false;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					found |= frame.getClassName().equals(AvailabilityChecker.class.getName())
						&& frame.getMethodName().equals("run");
				}
			}
			if (found == running) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
