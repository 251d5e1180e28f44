package com.ralnoro.svcs.cluster;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The address this node publishes when none is configured, read from the system
 * properties <code>sas.auto.publish.protocol</code>, <code>sas.auto.publish.host</code>
 * and <code>sas.auto.publish.port</code>.
 */
public final class PublisherHelper {

	private PublisherHelper() {
	}

	public static String getProtocol() {
		return System.getProperty("sas.auto.publish.protocol", "http");
	}

	public static String getHost() throws UnknownHostException {
		String host = System.getProperty("sas.auto.publish.host");
		return (null != host) ? host : InetAddress.getLocalHost().getHostName();
	}

	public static String getPort() {
		return System.getProperty("sas.auto.publish.port", "8080");
	}
}
