/*
 * Supplies the configuration from a log4x.json classpath resource, and counts as active only if
 * that resource was found when the factory was built. Both createConfiguration overloads build a
 * JsonConfiguration, store it in the inherited config field, log it and return it. They throw
 * ConfigurationException when there is no source. reconfigure rebuilds from the resource, then
 * resets the type mapper and the client's configuration.
 */
package com.ai.aif.log4x.config.json;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.ConfigurationException;
import com.ai.aif.log4x.config.ConfigurationFactory;
import com.ai.aif.log4x.config.ConfigurationSource;
import com.ai.aif.log4x.config.TypeMapper;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Loader;

import java.net.URL;

public class JsonConfigurationFactory extends ConfigurationFactory {

    private final static String configFile = "log4x.json";
    private boolean active = false;

    public JsonConfigurationFactory(){
        // The resource is looked up only once, so log4x.json added to the classpath later does not
        // activate a factory that already exists.
        URL url = Loader.getResource(configFile, null);
        if(url != null){
            active = true;
        }
    }

    @Override
    protected Configuration createConfiguration() {
        ConfigurationSource source = getInputFromResource(configFile, null);
        if (source != null) {
            config = new JsonConfiguration(source);
            Logger.info(config);
            return config;
        } else {
            throw new ConfigurationException("Error occurred when parsing configuration file " + configFile);
        }
    }

    @Override
    protected Configuration createConfiguration(final ConfigurationSource source) {
        if (source != null) {
            config = new JsonConfiguration(source);
            Logger.info(config);
            return config;
        } else {
            throw new ConfigurationException("Error occurred when parsing Json configuration file " + configFile);
        }
    }

    @Override
    public void reconfigure() {
        createConfiguration();
        TypeMapper.reset();
        Log4xManager.client().resetConfig();
    }

    @Override
    protected boolean isActive() {
        return this.active;
    }

    @Override
    public String getConfigFile() {
        return configFile;
    }
}
