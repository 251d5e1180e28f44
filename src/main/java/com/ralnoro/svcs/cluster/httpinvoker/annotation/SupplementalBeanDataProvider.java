package com.ralnoro.svcs.cluster.httpinvoker.annotation;

/**
 * Gives the data that each exporter of a published interface is made for;
 * one exporter is registered per value.
 * 
 */
public interface SupplementalBeanDataProvider {
	/**
	 * Called per published interface, so one bean can give different values for each interface it
	 * publishes.
	 */
	public String[] getSupplementalData(PublishableServiceMetadata metadata,
										Class<?> iface);
}
