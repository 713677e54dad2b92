/*
 * Resolves each message to an output name and each name to a topic, and caches both results.
 * Log4xClient uses the name to pick a producer and the topic to build it. Both caches must be
 * cleared by reset whenever the configuration changes, which ConfigurationFactory.reconfigure
 * does.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.util.Strings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a message to the name its output goes under ("trace", "log", or a configured custom
 * message whose name equals the message's type) and that name to its topic.
 */
public final class TypeMapper {

    public static final String TRACE = "trace";
    public static final String LOG = "log";

    /**
     * Keyed by class name and msgType, for example "com.ai.aif.log4x.message.format.Trace#Trace"
     * maps to "trace". Two threads may compute the same entry at once; with an unchanged
     * configuration both store the same value.
     */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    /**
     * Cache of topics keyed by output name.
     */
    private static final Map<String, String> TOPICS = new ConcurrentHashMap<>();

    private TypeMapper() {
    }

    public static String getName(final Message message) {
        // The key includes the class, so a Log and a Trace with the same msgType are mapped
        // separately.
        String key = message.getClass().getName() + "#" + message.getMsgType();
        String name = NAMES.get(key);
        if (name == null) {
            // Custom messages are checked first, so a Trace whose type equals a custom name goes
            // to that custom output, not to "trace".
            CustomMessage custom = getCustomMessage(message.getMsgType());
            if (custom != null) {
                name = custom.getName();
            } else {
                // Every Trace subclass, NullTrace included, maps to "trace"; every other message
                // maps to "log".
                name = message instanceof Trace ? TRACE : LOG;
            }
            NAMES.put(key, name);
        }
        return name;
    }

    public static String getTopic(final String name) {
        String topic = TOPICS.get(name);
        if (topic == null) {
            Configuration config = Log4xManager.config();
            CustomMessage custom = getCustomMessage(name);
            // The fixed names are checked first, so a custom message named "trace" still gets the
            // trace topic. A custom message with a blank topic, or an unknown name, gets msgTopic.
            if (TRACE.equals(name)) {
                topic = config.getTraceTopic();
            } else if (LOG.equals(name)) {
                topic = config.getLogTopic();
            } else if (custom != null && Strings.isNotBlank(custom.getTopic())) {
                topic = custom.getTopic();
            } else {
                topic = config.getMsgTopic();
            }
            TOPICS.put(name, topic);
        }
        return topic;
    }

    /**
     * The configured custom message of that name, or null.
     */
    public static CustomMessage getCustomMessage(final String name) {
        // A linear scan of the current configuration's list, repeated on every cache miss and by
        // Log4xClient when it builds a Kafka producer.
        for (CustomMessage custom : Log4xManager.config().getCustomMessages()) {
            if (Strings.equals(custom.getName(), name)) {
                return custom;
            }
        }
        return null;
    }

    /**
     * Drops what was mapped, when the configuration changes.
     */
    public static void reset() {
        NAMES.clear();
        TOPICS.clear();
    }
}
