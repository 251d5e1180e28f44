/*
 * Keeps string values in an injected DropBox: store wraps a value in a GenericDropBoxItem and
 * returns the key that storeIn gives, and take fetches the item by that key and appends the node
 * name.
 */
package com.ralnoro.svcs.cluster.services;

import com.ralnoro.framework.annotation.services.Publishable;
import com.ralnoro.framework.annotation.services.StatefulObjectFactory;
import com.ralnoro.svcs.cluster.httpinvoker.stateful.DropBox;
import com.ralnoro.svcs.cluster.httpinvoker.stateful.DropBoxItem;
import com.ralnoro.svcs.cluster.httpinvoker.stateful.GenericDropBoxItem;

/** Keeps values in the drop box of its node. */
@Publishable
@StatefulObjectFactory
public class LockerService implements Locker {
	private DropBox dropBox;
	private String node;

	public void setDropBox(DropBox dropBox) {
		this.dropBox = dropBox;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String store(String value) {
		return new GenericDropBoxItem(value, null, null).storeIn(dropBox);
	}

	public String take(String key) {
		// Example: with node set to "n1", a stored "a" comes back as "a from n1".
		return ((DropBoxItem<?>) dropBox.retrieve(key)).getItem() + " from " + node;
	}
}
