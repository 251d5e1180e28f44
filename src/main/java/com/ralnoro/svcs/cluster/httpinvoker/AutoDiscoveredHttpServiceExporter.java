package com.ralnoro.svcs.cluster.httpinvoker;

import com.ralnoro.svcs.remoting.httpinvoker.PostProcessingHttpInvokerServiceExporter;

/**
 * A custom implementation of HttpInvokerServiceExporter that provides
 * a helper method that returns the service interface name.
 */
public class AutoDiscoveredHttpServiceExporter extends PostProcessingHttpInvokerServiceExporter {
	/**
	 * Returns the name of the service interface.
	 * @return Containing the interface name.
	 */
	public String getServiceInterfaceName() {
		// Name of the exported service interface as configured on this exporter.
		return super.getServiceInterface().getName();
	}
}
