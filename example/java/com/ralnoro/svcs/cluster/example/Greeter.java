package com.ralnoro.svcs.cluster.example;

/**
 * The example's service.
 */
public interface Greeter {
	String greet(String name);
}
