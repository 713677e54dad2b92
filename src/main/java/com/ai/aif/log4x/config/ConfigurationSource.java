/*
 * Holds the stream a configuration is read from; it never opens, reads or closes that stream
 * itself.
 */
package com.ai.aif.log4x.config;

import java.io.InputStream;

public class ConfigurationSource {
    private final InputStream inputStream;

    public ConfigurationSource(final InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
