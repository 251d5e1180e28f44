/*
 * Stand-in for the remoting extension module, which cannot be had: the client half.
 * Sends invocations through a SimpleHttpInvokerRequestExecutor, carrying the stateful
 * ids between their holders and the invocation and result attributes, and runs its
 * processors around each invocation.
 */
package com.ralnoro.svcs.remoting.httpinvoker;

import com.ralnoro.svcs.remoting.MutableRemoteInvocationAttributeResult;
import com.ralnoro.svcs.remoting.RemoteInvocationProcessor;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceIdHolder;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceResultIdHolder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

public class PostProcessingHttpInvokerRequestExecutor implements HttpInvokerRequestExecutor {

    private final HttpInvokerRequestExecutor executor = new SimpleHttpInvokerRequestExecutor();

    private List<RemoteInvocationProcessor> remoteInvocationProcessors = new ArrayList<RemoteInvocationProcessor>();

    public void setRemoteInvocationProcessors(List<RemoteInvocationProcessor> processors) {
        this.remoteInvocationProcessors = processors;
    }

    public RemoteInvocationResult executeRequest(HttpInvokerClientConfiguration config, RemoteInvocation invocation)
            throws Exception {
        StatefulServiceResultIdHolder.clear();
        String id = StatefulServiceIdHolder.getId();
        if (null != id) {
            invocation.addAttribute("sasStatefulServiceId", id);
        }
        for (RemoteInvocationProcessor processor : remoteInvocationProcessors) {
            processor.process(invocation);
        }
        try {
            RemoteInvocationResult result = executor.executeRequest(config, invocation);
            if (result instanceof MutableRemoteInvocationAttributeResult) {
                StatefulServiceResultIdHolder.setId(
                    (String) ((MutableRemoteInvocationAttributeResult) result).getAttribute("sasStatefulServiceResultId"));
            }
            return result;
        }
        finally {
            for (RemoteInvocationProcessor processor : remoteInvocationProcessors) {
                processor.finish(invocation);
            }
        }
    }
}
