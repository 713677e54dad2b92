/*
 * Static entry point to the library. It reads the current configuration through the one
 * ConfigurationFactory and holds the one Log4xClient that writes messages.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.ConfigurationFactory;

/**
 * The entry to the configuration in force and to the client that writes messages out.
 */
public final class Log4xManager {

    /**
     * Made when this class initializes, which also registers the client's shutdown hook.
     */
    private static final Log4xClient CLIENT = new Log4xClient();

    private Log4xManager() {
    }

    public static Configuration config() {
        return ConfigurationFactory.getInstance().getConfiguration();
    }

    public static Log4xClient client() {
        return CLIENT;
    }

    public static boolean isTraceEnabled() {
        return config().isTraceEnabled();
    }
}
