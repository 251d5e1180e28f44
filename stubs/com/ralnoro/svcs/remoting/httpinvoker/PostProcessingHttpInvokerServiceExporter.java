/*
 * Stand-in for the remoting extension module, which cannot be had: the server half.
 * An HTTP invoker exporter that carries the stateful ids between the invocation
 * attributes and their holders, and runs its processors around each invocation.
 */
package com.ralnoro.svcs.remoting.httpinvoker;

import com.ralnoro.svcs.remoting.MutableRemoteInvocationAttributeResult;
import com.ralnoro.svcs.remoting.RemoteInvocationProcessor;
import com.ralnoro.svcs.remoting.RemoteInvocationResultProcessor;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceIdHolder;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceResultIdHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.web.util.NestedServletException;

public class PostProcessingHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

    private List<RemoteInvocationProcessor> remoteInvocationProcessors = new ArrayList<RemoteInvocationProcessor>();

    private List<RemoteInvocationResultProcessor> remoteInvocationResultProcessors = new ArrayList<RemoteInvocationResultProcessor>();

    public void setRemoteInvocationProcessors(List<RemoteInvocationProcessor> processors) {
        this.remoteInvocationProcessors = processors;
    }

    public void setRemoteInvocationResultProcessors(List<RemoteInvocationResultProcessor> processors) {
        this.remoteInvocationResultProcessors = processors;
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            RemoteInvocation invocation = readRemoteInvocation(request);
            StatefulServiceIdHolder.setId((String) invocation.getAttribute("sasStatefulServiceId"));
            for (RemoteInvocationProcessor processor : remoteInvocationProcessors) {
                processor.process(invocation);
            }

            MutableRemoteInvocationAttributeResult result = new MutableRemoteInvocationAttributeResult(
                invocation, invokeAndCreateResult(invocation, getProxy()));
            String resultId = StatefulServiceResultIdHolder.getId();
            if (null != resultId) {
                result.addAttribute("sasStatefulServiceResultId", resultId);
            }
            for (RemoteInvocationResultProcessor processor : remoteInvocationResultProcessors) {
                processor.process(result);
            }
            for (RemoteInvocationProcessor processor : remoteInvocationProcessors) {
                processor.finish(invocation);
            }
            writeRemoteInvocationResult(request, response, result);
        }
        catch (ClassNotFoundException ex) {
            throw new NestedServletException("Class not found during deserialization", ex);
        }
        finally {
            StatefulServiceIdHolder.clear();
            StatefulServiceResultIdHolder.clear();
        }
    }
}
