/*
 * One-method interface, tagged @ContentInterface, turning a content string into another string.
 */
package com.ralnoro.svcs.cluster.services;

import com.ralnoro.framework.annotation.services.ContentInterface;

@ContentInterface
public interface Viewer {
	String view(String content);
}
