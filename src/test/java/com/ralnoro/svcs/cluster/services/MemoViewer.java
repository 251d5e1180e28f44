package com.ralnoro.svcs.cluster.services;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.annotation.services.ContentAlias;
import com.ralnoro.framework.annotation.services.ContentAliases;

/** Aliases the object type "memo" of the viewers to "report". */
@Content(objectTypes = "memo")
@ContentAliases(@ContentAlias(objectType = "report", supportServices = Viewer.class))
public class MemoViewer implements Viewer {
	/**
	 * The "memo " prefix differs from ReportViewer's "report ", so a result shows which bean
	 * served it.
	 */
	public String view(String content) {
		return "memo " + content;
	}
}
