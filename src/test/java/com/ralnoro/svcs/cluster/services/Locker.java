package com.ralnoro.svcs.cluster.services;

import com.ralnoro.framework.annotation.services.DropBoxKey;

public interface Locker {
	/** @return the drop box key of the stored value */
	String store(String value);

	/**
	 * The annotated key picks the node that stored the value.
	 */
	String take(@DropBoxKey String key);
}
