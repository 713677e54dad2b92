/*
 * Gives Amber-supplied configuration its own type and adds no behaviour, so every bit of parsing
 * comes from the inherited YAML configuration.
 */
package com.ai.aif.log4x.config.amber;

import com.ai.aif.log4x.config.ConfigurationSource;
import com.ai.aif.log4x.config.yaml.YamlConfiguration;

public class AmberConfiguration extends YamlConfiguration {
    public AmberConfiguration(ConfigurationSource configurationSource) {
        super(configurationSource);
    }
}
