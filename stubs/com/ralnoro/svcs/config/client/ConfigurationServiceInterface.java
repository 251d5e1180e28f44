/*
 * Stand-in for the configuration service's client interface, which cannot be had.
 * Its caller hands in the implementation.
 */
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public interface ConfigurationServiceInterface {
    /**
     * @param name The name of a group of settings.
     * @return The settings of the group.
     */
    Properties getSettings(String name);
}
