/*
 * Reads the same keys as the JSON configuration from a YAML document. Jackson's YAML factory
 * parses it into a tree, which goes through JsonConfiguration's loader.
 */
package com.ai.aif.log4x.config.yaml;

import com.ai.aif.log4x.config.ConfigurationSource;
import com.ai.aif.log4x.config.json.JsonConfiguration;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;

import java.io.IOException;

/**
 * The same keys as log4x.json, written as YAML.
 */
public class YamlConfiguration extends JsonConfiguration {

    public YamlConfiguration(final ConfigurationSource configurationSource) {
        try {
            loadConfiguration(new ObjectMapper(new YAMLFactory()).readTree(configurationSource.getInputStream()));
        } catch (IOException e) {
            // The IOException is logged, not rethrown, so construction still completes without the
            // file's values loaded.
            Logger.error("读取YAML配置文件失败, [{}], 使用默认配置", e.getMessage());
        }
    }
}
