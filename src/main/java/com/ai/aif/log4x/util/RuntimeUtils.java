/*
 * Small lookups about the running JVM: a server name from a system property and the host's IP
 * address.
 */
package com.ai.aif.log4x.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class RuntimeUtils {

    private RuntimeUtils() {
    }

    /**
     * The system property log4x.server.name, else "DEFAULT".
     */
    public static String getCurrServerName() {
        return System.getProperty("log4x.server.name", "DEFAULT");
    }

    public static String getHostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // If the local host name cannot be resolved, the loopback address is returned, so
            // callers never get null.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
