package com.ralnoro.svcs.cluster.httpinvoker.stateful;

/**
 * Interface used to define a listener that can be alerted to when a stateful
 * service proxy has either stored or destroyed the underlying stateful service
 * proxy
 *
 */

public interface StatefulServiceLifecycleEventListenerInterface {
    /**
     * @param event the lifecycle event that has occurred
     */
    public void handleEvent(StatefulServiceLifecycleEvent event);
}
