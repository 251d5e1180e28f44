/*
 * After Spring sets its properties, this bean starts a daemon thread that builds an HTTP invoker
 * proxy to this web application's own /availabilityCheck endpoint. The thread polls check() until
 * it returns true, sleeping ten seconds after each exception, and then runs every supplied check
 * in list order. destroy() interrupts the thread to end the wait.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

import com.ralnoro.svcs.cluster.PublisherHelper;

import java.net.UnknownHostException;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.util.UriComponentsBuilder;

public class AvailabilityChecker implements InitializingBean, DisposableBean, ServletContextAware, Runnable {
	private static final Logger logger = Logger.getLogger(AvailabilityChecker.class);
	private List<Runnable> checksToRun;
	private ServletContext servletContext;
	private Thread thread;

	public AvailabilityChecker(List<Runnable> checksToRun) {
		this.checksToRun = checksToRun;
	}
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		try {
			HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
			proxy.setServiceInterface(AvailabilityInterface.class);
			// getServletContext() returns the base URI built from PublisherHelper's protocol, host
			// and port plus this context path, not the ServletContext, so setServletContext must
			// already have run.
			proxy.setServiceUrl(getServletContext() + "/availabilityCheck");
			proxy.afterPropertiesSet();
			
			AvailabilityInterface availability = (AvailabilityInterface)proxy.getObject();
			boolean available = false;
			while (!available) {
				// Tested before each attempt, so destroy() can stop the wait even while check()
				// keeps failing.
				if (thread.isInterrupted()) {
					return;
				}
				try {
					available = availability.check();
				} catch (Exception e) {
					// we're waiting for the service to be available so this is OK
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
						// the thread wants to stop
						return;
					}
				}
			}
			// Runs only once check() has returned true, one check after another on this thread,
			// and an exception from one stops the rest.
			for (Runnable r : checksToRun) {
				r.run();
			}
		} catch (UnknownHostException e) {
			logger.error("Unable to resolve host. Availability check will not run.", e);
		}
	}
	
	@Override
	public void destroy() throws Exception {
		if (null != thread) {
			thread.interrupt();
		}
	}

	private String getServletContext() throws UnknownHostException {
		UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
		builder.scheme(PublisherHelper.getProtocol());
		builder.host(PublisherHelper.getHost());
		builder.port(Integer.parseInt(PublisherHelper.getPort()));
		builder.path(servletContext.getContextPath());
		return builder.build().toUriString();
	}

}
