/*
 * Stand-in for the remoting extension module, which cannot be had: the result of a
 * remote invocation with the invocation (not sent back) and attributes (sent back).
 */
package com.ralnoro.svcs.remoting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

public class MutableRemoteInvocationAttributeResult extends RemoteInvocationResult {

    private static final long serialVersionUID = 1L;

    private transient RemoteInvocation remoteInvocation;

    private final Map<String, Serializable> attributes = new HashMap<String, Serializable>();

    public MutableRemoteInvocationAttributeResult(RemoteInvocation remoteInvocation, RemoteInvocationResult result) {
        this.remoteInvocation = remoteInvocation;
        setValue(result.getValue());
        setException(result.getException());
    }

    public RemoteInvocation getRemoteInvocation() {
        return remoteInvocation;
    }

    public Serializable getAttribute(String name) {
        return attributes.get(name);
    }

    public void addAttribute(String name, Serializable value) {
        attributes.put(name, value);
    }
}
