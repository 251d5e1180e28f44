package com.ralnoro.svcs.cluster.example;

import com.ralnoro.framework.annotation.services.Publishable;

/**
 * Greets on behalf of the node it runs on.
 */
@Publishable
public class GreeterService implements Greeter {
	private String node;

	public void setNode(String node) {
		this.node = node;
	}

	public String greet(String name) {
		return "Hello, " + name + ", from " + node;
	}
}
