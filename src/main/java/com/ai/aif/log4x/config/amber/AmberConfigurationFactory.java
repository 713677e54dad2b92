/*
 * Decides once, while it is being built, whether log4x configuration should come from Amber, and
 * if so builds it from Amber's log4x.yaml as an AmberConfiguration. Activation needs four things:
 * the log4x.use.amber system property must be true, the AmberListener class and an
 * amber.properties resource must exist, and remote initialisation must succeed. A failure at any
 * step leaves isActive false. Each build stores the result in the inherited config field and logs
 * it.
 */
package com.ai.aif.log4x.config.amber;

import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.ConfigurationException;
import com.ai.aif.log4x.config.ConfigurationFactory;
import com.ai.aif.log4x.config.ConfigurationSource;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Loader;

import java.io.InputStream;
import java.net.URL;

public class AmberConfigurationFactory extends ConfigurationFactory {
    private boolean active;
    private static final String configFile = "log4x.yaml";

    public AmberConfigurationFactory() {
        String log4xUseAmber = System.getProperty("log4x.use.amber", "true");
        // Boolean.valueOf ignores case and returns false for anything but "true", so
        // -Dlog4x.use.amber=yes turns Amber off just as false does.
        active = Boolean.valueOf(log4xUseAmber);

        if (active){
            boolean classAvailable = Loader.isClassAvailable("com.ai.aif.amber.core.AmberListener");
            // amber 配置文件
            URL resource = Loader.getResource("amber.properties", null);
            // If the listener class or amber.properties is missing, the factory stays inactive and
            // initRemote is never called.
            if (!classAvailable || resource == null){
                active = false;
            }
        }

        //初始化amber远程配置
        if (active){
            // Throwable is caught so that linkage errors are handled as well as ordinary
            // exceptions; either kind is logged and switches the factory off.
            try {
                AmberListener.getInstance().initRemote();
            }catch (Throwable t){
                Logger.error(t);
                active = false;
            }
        }
    }

    @Override
    protected boolean isActive() {
        return active;
    }

    @Override
    public String getConfigFile() {
        return configFile;
    }

    @Override
    protected Configuration createConfiguration() {
        // Fetches log4x.yaml by name through Amber's file accessor and hands the stream to the
        // inherited InputStream overload.
        InputStream is = GetFilesPathValue.getInstance().getInputStreamConfig(configFile);
        return createConfiguration(is);
    }

    @Override
    protected Configuration createConfiguration(ConfigurationSource configurationSource) {
        // A null source means there is nothing to parse, so the method throws instead of returning
        // a configuration.
        if (configurationSource != null) {
            config = new AmberConfiguration(configurationSource);
            Logger.info(config);
            return config;
        }else{
            throw new ConfigurationException("Error occurred when parsing Amber configuration file "+configFile);
        }
    }


}
