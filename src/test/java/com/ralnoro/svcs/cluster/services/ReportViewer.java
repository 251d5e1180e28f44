package com.ralnoro.svcs.cluster.services;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.annotation.services.Publishable;

/** Published on the nodes for the object types "report" and "text/plain". */
@Publishable
@Content(objectTypes = {"report", "text/plain"})
public class ReportViewer implements Viewer {
	// Prefixes "report " so results differ from MemoViewer's, e.g. "x" gives "report x".
	public String view(String content) {
		return "report " + content;
	}
}
