/*
 * An unchecked exception that carries only a message.
 */
package com.ai.aif.log4x.config;

public class ConfigurationException extends RuntimeException {
    public ConfigurationException(final String message) {
        super(message);
    }
}
