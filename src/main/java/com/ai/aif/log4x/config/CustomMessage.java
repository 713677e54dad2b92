/*
 * Bean for one configured custom message: its name, its topic, its buffer policy and its masking
 * patterns. TypeMapper matches the name exactly against a message's msgType; the first entry with
 * that name wins.
 */
package com.ai.aif.log4x.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A configured message type of the application's own, written to its own topic.
 */
public class CustomMessage {
    private String name;
    private String topic;
    private String bufferFullPolicy;
    private boolean maskEnabled;
    /**
     * A LinkedHashMap, so the patterns keep the order in which they were added.
     */
    private final Map<String, Property<String, Pattern>> maskPattern = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * The policy has no getter here; it is only stored and shown by toString.
     */
    public void setBufferFullPolicy(String bufferFullPolicy) {
        this.bufferFullPolicy = bufferFullPolicy;
    }

    public boolean isMaskEnabled() {
        return maskEnabled;
    }

    public void setMaskEnabled(boolean maskEnabled) {
        this.maskEnabled = maskEnabled;
    }

    /**
     * The live map, filled by the configuration.
     */
    public Map<String, Property<String, Pattern>> getMaskPattern() {
        return maskPattern;
    }

    @Override
    public String toString() {
        return "{name=" + name + ", topic=" + topic + ", bufferFullPolicy=" + bufferFullPolicy
                + ", maskEnabled=" + maskEnabled + ", mask=" + maskPattern.values() + "}";
    }
}
