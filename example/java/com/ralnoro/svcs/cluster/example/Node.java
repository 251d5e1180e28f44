package com.ralnoro.svcs.cluster.example;

import com.ralnoro.svcs.cluster.PublisherHelper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * A node of the cluster: a Jetty server on a free port of the publish host, whose
 * <code>DispatcherServlet</code> is served under a two-segment context path and holds
 * the Spring XML context given. The context reads the servlet's init parameters
 * <code>node.name</code>, <code>node.port</code> and <code>node.context</code>
 * as placeholders.
 */
public class Node {
	private final Server server = new Server();
	private final ServerConnector connector = new ServerConnector(server);
	private final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);

	public Node(String name, String contextConfigLocation) throws Exception {
		this(name, contextConfigLocation, "/app/remote");
	}

	public Node(String name, String contextConfigLocation, String contextPath) throws Exception {
		connector.setHost(PublisherHelper.getHost());
		connector.open();
		server.addConnector(connector);

		ServletHolder holder = new ServletHolder(new DispatcherServlet());
		holder.setInitParameter("contextConfigLocation", contextConfigLocation);
		holder.setInitParameter("node.name", name);
		holder.setInitParameter("node.port", String.valueOf(connector.getLocalPort()));
		holder.setInitParameter("node.context", contextPath);
		holder.setInitOrder(1);
		handler.setContextPath(contextPath);
		handler.addServlet(holder, "/");
		server.setHandler(handler);
	}

	public int getPort() {
		return connector.getLocalPort();
	}

	public ServletContextHandler getHandler() {
		return handler;
	}

	public Node start() throws Exception {
		server.start();
		return this;
	}

	/** Stops the node; its Spring context closes and unpublishes its services. */
	public void stop() throws Exception {
		server.stop();
	}
}
