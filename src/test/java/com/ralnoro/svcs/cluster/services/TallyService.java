/*
 * Keeps running totals in the HTTP session of the request being served, one AtomicInteger per
 * tally under "tally:" plus an id. open makes a random UUID id, puts it in
 * StatefulServiceResultIdHolder and returns null. add and close find the tally through the id in
 * StatefulServiceIdHolder, so they only reach a tally when that holder has the id open gave.
 */
package com.ralnoro.svcs.cluster.services;

import com.ralnoro.framework.annotation.services.Publishable;
import com.ralnoro.framework.annotation.services.StatefulObjectFactory;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.SessionUtils;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceIdHolder;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceResultIdHolder;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Keeps each tally in the session of the node that created it. */
@Publishable
@StatefulObjectFactory(methods = "open")
public class TallyService implements Tally {
	private String node;

	public void setNode(String node) {
		this.node = node;
	}

	public Tally open() {
		String id = UUID.randomUUID().toString();
		StatefulServiceResultIdHolder.setId(id);
		SessionUtils.putObjectInSession("tally:" + id, new AtomicInteger());
		return null;
	}

	public String add(int amount) {
		AtomicInteger total = (AtomicInteger) SessionUtils.getObjectFromSession("tally:" + StatefulServiceIdHolder.getId());
		// Example: add(3) then add(4) on node "n1" give "3 on n1", then "7 on n1".
		return total.addAndGet(amount) + " on " + node;
	}

	public void close() {
		SessionUtils.removeObjectFromSession("tally:" + StatefulServiceIdHolder.getId());
	}
}
