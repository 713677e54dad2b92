/*
 * Sends every message to a producer picked by the message's output name and the configured
 * producer type. Producers are made on first use and cached per name. resetConfig releases and
 * forgets all of them, both on reconfiguration and in a shutdown hook, so the next message builds
 * a new producer from the current configuration.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.TypeMapper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.impl.ConsoleProducer;
import com.ai.aif.log4x.message.producer.impl.FileProducer;
import com.ai.aif.log4x.message.producer.impl.KafkaClientProducer;
import com.ai.aif.log4x.message.producer.impl.KafkaProducer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Writes each message out through the producer that the configuration chooses for its output:
 * console, file, or Kafka through the producer client or the old javaapi producer.
 */
public class Log4xClient {

    /**
     * Maps an output name from TypeMapper to its producer. getProducer fills it and resetConfig
     * empties it, and both hold this object's lock.
     */
    private final Map<String, AbstractProducer> producers = new HashMap<>();

    /**
     * The constructor is package-private, so the only instance is the one Log4xManager holds.
     */
    Log4xClient() {
        // Buffered file output and pending Kafka records are written when the application exits.
        Runtime.getRuntime().addShutdownHook(new Thread("log4x-shutdown") {
            @Override
            public void run() {
                resetConfig();
            }
        });
    }

    public void send(final Message message) {
        // The name is "trace", "log" or a custom message name. If no producer can be made for it,
        // the message is dropped without an error.
        AbstractProducer producer = getProducer(TypeMapper.getName(message));
        if (producer != null) {
            producer.produce(message);
        }
    }

    public void writeLog(final Log log) {
        send(log);
    }

    /**
     * Releases every producer, so that the next messages get producers built from the
     * configuration in force.
     */
    public synchronized void resetConfig() {
        // Every cached producer is released before the map is cleared, so none is left open once
        // it is no longer reachable.
        for (AbstractProducer producer : producers.values()) {
            producer.release();
        }
        producers.clear();
    }

    /**
     * This is synchronized so that two threads asking for a new name at once build only one
     * producer. A null result is not stored, so creation is tried again on the next message.
     */
    private synchronized AbstractProducer getProducer(final String name) {
        AbstractProducer producer = producers.get(name);
        if (producer == null) {
            producer = createProducer(name);
            if (producer != null) {
                producers.put(name, producer);
            }
        }
        return producer;
    }

    private AbstractProducer createProducer(final String name) {
        Configuration config = Log4xManager.config();
        String producerType = config.getProducerType();
        // The type is compared case-insensitively. Any type that is neither kafka nor console,
        // including null, falls through to file output.
        if ("kafka".equalsIgnoreCase(producerType)) {
            String topic = TypeMapper.getTopic(name);
            Map<String, Properties> brokers = config.getMessageBrokerMap();
            Properties props = brokers.get(name);
            // Broker settings are looked up in order: the output's own name, then "custom" if the
            // name is a configured custom message, then "default". For example, "log" with no
            // "log" entry takes "default".
            if (props == null && TypeMapper.getCustomMessage(name) != null) {
                props = brokers.get("custom");
            }
            if (props == null) {
                props = brokers.get("default");
            }
            // Only "client", in any case, selects KafkaClientProducer; any other value selects the
            // older producer.
            if ("client".equalsIgnoreCase(config.getProducerApi())) {
                return KafkaClientProducer.getKafkaProducer(name, topic, props);
            }
            return KafkaProducer.getKafkaProducer(name, topic, props);
        }
        if ("console".equalsIgnoreCase(producerType)) {
            return ConsoleProducer.getConsoleProducer();
        }
        // "file": one file for all outputs, so one producer.
        return FileProducer.getFileProducer("file", config.getDataDir(), true, false, config.isBufferedIO(), config.getBufferSize());
    }
}
