/*
 * Sends masked log messages to one Kafka topic through the Java client producer. getKafkaProducer
 * passes the name, topic and caller properties to AbstractProducer.getProducer, whose factory runs
 * the constructor. The constructor can prepare Kerberos security from configured files, merges
 * fixed defaults with the caller's properties, sets the Snappy temp directory and the client id,
 * and then opens the client. Each message or batch becomes one string record, keyed by trace id
 * when key partitioning is on and the message is a Trace. releaseSub closes the client.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.ProducerFactory;
import com.ai.aif.log4x.security.SecurityUtils;
import com.ai.aif.log4x.util.DataMask;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaClientProducer extends AbstractProducer {
    private static final ProducerFactory FACTORY = new KafkaProducerFactory();
    public final static String DEFAULT_TIMEOUT_MILLIS = "30000";

    private Producer<byte[], byte[]> producer = null;
    private final String topic;

    public KafkaClientProducer(String name, String topic, Properties properties) {
        super(name);
        Configuration configuration = Log4xManager.config();
        // When security auth is on, both file paths are built from securityFileDir. An IOException
        // during preparation aborts construction as a RuntimeException, so no client is created.
        if (configuration.useSecurityAuth()) {
            // 安全认证
            try {
                // 配置krb文件路径
                String krbPath = configuration.securityFileDir() + File.separator + configuration.krbConfFile();
                //配置keytab文件路径
                String userKeytabFilePath = configuration.securityFileDir() + File.separator + configuration.userKeytabFile();
                SecurityUtils.securityPrepare(krbPath, configuration.userPrincipal(), userKeytabFilePath);
            } catch (IOException e) {
                throw new RuntimeException("Kafka securityPrepare failed",e);
            }
        }

        this.topic = topic;

        Properties config = new Properties();

        // Defaults are set first and the caller's properties are copied over them, so any key the
        // caller supplies wins.
        config.setProperty("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        config.setProperty("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        config.setProperty("compression.type", "snappy");
        config.setProperty("buffer.memory", "33554432"); // 32M
        config.setProperty("batch.size", "8192"); // 单位byte
        config.setProperty("linger.ms", "100");
        config.setProperty("retries", "0");
        config.setProperty("acks", "1");

        for (String key : properties.stringPropertyNames()) {
            config.setProperty(key, properties.getProperty(key));
        }

        String compressionType = config.getProperty("compression.type");
        // This is read after the merge, so the temp directory is set only when the effective codec
        // is snappy. For example, a caller who sets lz4 skips this block.
        if ("snappy".equalsIgnoreCase(compressionType)) {
            // Let Snappy use a temp directory under the user's home, see org.xerial.snappy.SnappyLoader.
            String userHome = System.getProperty("user.home");
            if (Strings.isNotBlank(userHome)) {
                File file = new File(userHome + "/libsnappy");
                if (!file.exists()) {
                    file.mkdir();
                }
                System.setProperty("org.xerial.snappy.tempdir", userHome + "/libsnappy");
            }
        }

        // The client id becomes the server name, a dash and the producer name, for example
        // srv1-audit. When the server name starts with DEFAULT, no client id is set here.
        if (!RuntimeUtils.getCurrServerName().startsWith("DEFAULT")) {
            config.setProperty(org.apache.kafka.clients.producer.ProducerConfig.CLIENT_ID_CONFIG, RuntimeUtils.getCurrServerName() + "-" + name);
        }
        // A missing timeout.ms becomes 30000, and a non-numeric value makes the constructor throw
        // NumberFormatException. The parsed number is written back as the effective value.
        int timeoutMillis = Integer.parseInt(config.getProperty("timeout.ms", DEFAULT_TIMEOUT_MILLIS));
        config.setProperty("timeout.ms", String.valueOf(timeoutMillis));

        // The client is created only after all settings are final, so the log line that follows
        // records the configuration it actually uses.
        producer = new org.apache.kafka.clients.producer.KafkaProducer<>(config);
        Logger.info("Kafka properties: {}", config);
    }

    public static KafkaClientProducer getKafkaProducer(final String name, String topic, final Properties config) {
        return (KafkaClientProducer) AbstractProducer.getProducer(name, FACTORY, new ProducerData(topic, config));
    }

    @Override
    public void releaseSub() {
        if (producer != null) {
            producer.close();
        }
    }

    public void send(byte[] data) {
        if (producer != null) {
            // TODO 对于transaction msg写入何处？
            try {
                // This client's send is asynchronous. Any exception thrown while handing over the
                // record is caught and dropped, so callers see no failure here.
                producer.send(new ProducerRecord<byte[], byte[]>(topic, data));
            } catch (Exception e) {
                // TODO 传输异常怎么控制？
            }
        }
    }

    public void send(byte[] key, byte[] value) {
        if (producer != null) {
            // TODO 对于transaction msg写入何处？
            try {
                // Same as the unkeyed send, but the record key is used by the client to choose the
                // partition, so records with equal keys go to the same partition.
                producer.send(new ProducerRecord<byte[], byte[]>(topic, key, value));
            } catch (Exception e) {
                // TODO 传输异常怎么控制？
            }
        }
    }

    public void send(final String msg) {
        send(getBytes(msg));
    }

    @Override
    public void produce(Message message) {
        // 过滤数据
        DataMask.dataMasking(message);
        message.setMsgTime(SysDate.currentTime());
        String data = message.toString();
        // A message that renders as an empty JSON object is not sent at all.
        if (Strings.equals(data, "{}")) {
            return;
        }
        if (message.sameType("jsonlog")) {
            // For jsonlog messages the closing brace is cut and a msgTime field is appended, so
            // {"a":1} becomes {"a":1,"msgTime":T}. T comes from a second currentTime call and can
            // differ from the value set above.
            data = data.substring(0, data.length() - 1) + ",\"msgTime\":" + SysDate.currentTime() + "}";
        }

        // Only a Trace with a non-blank trace id is keyed, so all records of one trace share a
        // partition. Every other case falls through to the unkeyed send.
        if (Log4xManager.config().isPartitioningByKey()) {
            if (message instanceof Trace) {
                String recKey = ((Trace) message).getTraceId();
                if (Strings.isNotBlank(recKey)) {
                    send(getBytes(recKey), getBytes(data));
                    return;
                }
            }
        }
        send(data);
    }

    @Override
    public void produce(List<Message> list) {
        // 过滤数据
        DataMask.dataMasking(list);
        // All messages share one timestamp and are sent as one JSON-array record. No empty-object
        // check or msgTime append is done here. An empty list sends "[]".
        StringBuilder buf = new StringBuilder("[");
        long msgTime = SysDate.currentTime();
        for (Message message : list) {
            message.setMsgTime(msgTime);
            buf.append(message.toString()).append(",");
        }
        String data = buf.toString();
        // Two messages {a} and {b} give [{a},{b}].
        data = (list.isEmpty() ? data : data.substring(0, data.length() - 1)) + "]";
        send(data);
    }

    private static class ProducerData {
        private final String topic;
        private final Properties properties;

        public ProducerData(final String topic, final Properties properties) {
            this.topic = topic;
            this.properties = properties;
        }
    }

    private static class KafkaProducerFactory implements ProducerFactory<KafkaClientProducer, ProducerData> {
        @Override
        public KafkaClientProducer createProducer(final String name, final ProducerData data) {
            return new KafkaClientProducer(name, data.topic, data.properties);
        }
    }
}
