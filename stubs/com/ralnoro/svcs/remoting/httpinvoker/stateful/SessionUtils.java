/*
 * Stand-in for the remoting extension module, which cannot be had: the HTTP session of
 * the request served on this thread.
 */
package com.ralnoro.svcs.remoting.httpinvoker.stateful;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class SessionUtils {

    private SessionUtils() {
    }

    /**
     * @param create Whether to create the session when there is none.
     * @return The session, or null when this thread serves no request or it has no session.
     */
    public static HttpSession getSession(boolean create) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        return ((ServletRequestAttributes) attributes).getRequest().getSession(create);
    }

    public static void putObjectInSession(String name, Object value) {
        getSession(true).setAttribute(name, value);
    }

    public static Object getObjectFromSession(String name) {
        HttpSession session = getSession(false);
        return (null != session) ? session.getAttribute(name) : null;
    }

    public static void removeObjectFromSession(String name) {
        HttpSession session = getSession(false);
        if (null != session) {
            session.removeAttribute(name);
        }
    }
}
