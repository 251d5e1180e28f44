package com.ralnoro.svcs.cluster.services;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.annotation.services.Publishable;

/** Published on the nodes for the object types "report" and "summary". */
@Publishable
@Content(objectTypes = {"report", "summary"})
public class ReportViewer implements Viewer {
	public String view(String content) {
		return "report " + content;
	}
}
