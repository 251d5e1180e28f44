package com.ralnoro.svcs.cluster;

import java.net.UnknownHostException;

/**
 * Where this node serves its exported services: the protocol, host, port and the
 * web context the exporters are served under. A value that is not set falls back
 * to {@link PublisherHelper}, and the context to the root ("").
 */
public abstract class Publisher {
	private String protocol;
	private String host;
	private String port;
	private String context;

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getProtocol() {
		return (null != protocol) ? protocol : PublisherHelper.getProtocol();
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		if (null != host) {
			return host;
		}
		try {
			return PublisherHelper.getHost();
		} catch (UnknownHostException e) {
			throw new IllegalStateException("Unable to resolve the local host name.", e);
		}
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPort() {
		return (null != port) ? port : PublisherHelper.getPort();
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getContext() {
		return (null != context) ? context : "";
	}
}
