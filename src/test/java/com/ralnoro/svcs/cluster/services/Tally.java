package com.ralnoro.svcs.cluster.services;

import com.ralnoro.framework.annotation.services.DeletesStateful;

public interface Tally {
	/** Creates a stateful tally. */
	Tally open();

	/** @return the total and the node that holds it */
	String add(int amount);

	/**
	 * Ends the tally; TallyService then removes its total from the session.
	 */
	@DeletesStateful
	void close();
}
