/*
 * Stand-in for the remoting extension module, which cannot be had: holds, per thread,
 * the id of the stateful object a call returned.
 */
package com.ralnoro.svcs.remoting.httpinvoker.stateful;

public final class StatefulServiceResultIdHolder {

    private static final ThreadLocal<String> id = new ThreadLocal<String>();

    private StatefulServiceResultIdHolder() {
    }

    public static String getId() {
        return id.get();
    }

    public static void setId(String value) {
        id.set(value);
    }

    public static void clear() {
        id.remove();
    }
}
