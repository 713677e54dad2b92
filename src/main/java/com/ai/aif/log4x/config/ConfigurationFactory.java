/*
 * Picks the configuration source once for the whole JVM and builds its configuration lazily.
 * getInstance chooses the factory with double-checked locking, and getConfiguration does the same
 * for the configuration. reconfigure rebuilds it, then clears TypeMapper's caches and releases the
 * client's producers, in that order, so the next message resolves its name, topic and producer
 * from the new settings.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.amber.AmberConfigurationFactory;
import com.ai.aif.log4x.config.json.JsonConfigurationFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * One factory for the JVM: the Amber configuration center when it is active, else log4x.json on
 * the classpath. Without either, the defaults of DefaultConfiguration are in force.
 */
public abstract class ConfigurationFactory {

    /**
     * Volatile, so a thread that sees the field set also sees a fully constructed factory.
     */
    private static volatile ConfigurationFactory factory;

    protected volatile Configuration config;

    public static ConfigurationFactory getInstance() {
        if (factory == null) {
            synchronized (ConfigurationFactory.class) {
                if (factory == null) {
                    ConfigurationFactory amber = new AmberConfigurationFactory();
                    // The Amber factory is built only to ask isActive. Whatever is chosen here
                    // stays for the life of the JVM.
                    factory = amber.isActive() ? amber : new JsonConfigurationFactory();
                }
            }
        }
        return factory;
    }

    /**
     * Built once, on the first request. An inactive factory yields DefaultConfiguration and never
     * reads a file.
     */
    public Configuration getConfiguration() {
        if (config == null) {
            synchronized (this) {
                if (config == null) {
                    config = isActive() ? createConfiguration() : new DefaultConfiguration();
                }
            }
        }
        return config;
    }

    protected abstract boolean isActive();

    public abstract String getConfigFile();

    protected abstract Configuration createConfiguration();

    protected abstract Configuration createConfiguration(ConfigurationSource source);

    protected Configuration createConfiguration(final InputStream inputStream) {
        // A null stream becomes a null source, and handling that is left to the subclass.
        return createConfiguration(inputStream == null ? null : new ConfigurationSource(inputStream));
    }

    /**
     * Returns null when the resource isn't found or can't be opened; only the second case is
     * logged. The opened stream is handed to the source unread and unclosed.
     */
    protected ConfigurationSource getInputFromResource(final String resource, final ClassLoader loader) {
        URL url = Loader.getResource(resource, loader);
        if (url == null) {
            return null;
        }
        try {
            return new ConfigurationSource(url.openStream());
        } catch (IOException e) {
            Logger.error("Unable to read {}, [{}]", url, e.getMessage());
            return null;
        }
    }

    /**
     * Reads the factory's own file again; later messages go out under the new settings.
     */
    public void reconfigure() {
        createConfiguration();
        // Without this, the names and topics cached under the old settings would still be used.
        TypeMapper.reset();
        Log4xManager.client().resetConfig();
    }

    /**
     * Makes the given content the configuration, as the configuration center hands it over.
     */
    public void reconfigure(final InputStream inputStream) {
        createConfiguration(inputStream);
        TypeMapper.reset();
        Log4xManager.client().resetConfig();
    }
}
