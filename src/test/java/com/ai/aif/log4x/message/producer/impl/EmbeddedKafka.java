// In-process ZooKeeper and single Kafka 1.1.1 broker on 127.0.0.1, for tests.
package com.ai.aif.log4x.message.producer.impl;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.metrics.KafkaMetricsReporter;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import scala.Option;
import scala.collection.JavaConverters;

public class EmbeddedKafka implements AutoCloseable {

    /**
     * Both temp folders are made while the fields initialise, so an IOException comes out of the
     * constructor; close() deletes them again.
     */
    private final File zkDir = Files.createTempDirectory("zk").toFile();
    private final File logDir = Files.createTempDirectory("kafka").toFile();
    /**
     * Port 0 lets the OS pick a free port, which getLocalPort reports below; 100 is the limit on
     * client connections.
     */
    private final ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
    private final KafkaServer broker;

    public EmbeddedKafka() throws Exception {
        // ZooKeeper must be running before the broker starts, because the broker connects to
        // zookeeper.connect during startup; snapshots and transaction log share zkDir, and the
        // tick time is 500 ms.
        zk.startup(new ZooKeeperServer(zkDir, zkDir, 500));
        Properties p = new Properties();
        p.put("broker.id", "0");
        p.put("zookeeper.connect", "127.0.0.1:" + zk.getLocalPort());
        // Port 0 again; the port actually bound is only known after startup and is read back in
        // brokers().
        p.put("listeners", "PLAINTEXT://127.0.0.1:0");
        p.put("log.dirs", logDir.getAbsolutePath());
        // The default replication factor of 3 for the offsets topic cannot be met by a single
        // broker.
        p.put("offsets.topic.replication.factor", "1");
        // No thread name prefix and no metrics reporters; the Scala Option and Seq are what the
        // KafkaServer constructor takes.
        broker = new KafkaServer(KafkaConfig.fromProps(p), Time.SYSTEM, Option.<String>empty(),
                JavaConverters.asScalaBufferConverter(Collections.<KafkaMetricsReporter>emptyList()).asScala());
        broker.startup();
    }

    public String brokers() {
        // Asks the running broker for its bound PLAINTEXT port, so this only works after
        // startup().
        return "127.0.0.1:" + broker.boundPort(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT));
    }

    public void createTopic(String topic) throws Exception {
        Properties p = new Properties();
        p.put("bootstrap.servers", brokers());
        try (AdminClient admin = AdminClient.create(p)) {
            // One partition with replication 1; all().get() blocks until creation is accepted and
            // throws on failure.
            admin.createTopics(Collections.singleton(new NewTopic(topic, 1, (short) 1))).all().get();
            long deadline = System.currentTimeMillis() + 30000;
            // Creation can return before partition 0 has a leader, so describeTopics is polled
            // every 100 ms for up to 30 s before a test may produce to the topic.
            while (admin.describeTopics(Collections.singleton(topic)).all().get()
                    .get(topic).partitions().get(0).leader() == null) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("No leader for " + topic);
                }
                Thread.sleep(100);
            }
        }
    }

    public List<ConsumerRecord<byte[], byte[]>> read(String topic, int count, long timeoutMs) {
        Properties p = new Properties();
        p.put("bootstrap.servers", brokers());
        // No group.id and assign() instead of subscribe(): nothing is committed, and every call
        // reads the partition again from offset 0.
        p.put("enable.auto.commit", "false");
        List<ConsumerRecord<byte[], byte[]>> out = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer =
                     new KafkaConsumer<>(p, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            List<TopicPartition> parts = Collections.singletonList(new TopicPartition(topic, 0));
            consumer.assign(parts);
            consumer.seekToBeginning(parts);
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (out.size() < count && System.currentTimeMillis() < deadline) {
                // Each poll waits up to 100 ms and its whole batch is added, so the list can hold
                // more than count records, or fewer (even none) once the deadline passes.
                for (ConsumerRecord<byte[], byte[]> r : consumer.poll(100)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    @Override
    public void close() throws Exception {
        // The broker stops before ZooKeeper, which it still uses while shutting down;
        // awaitShutdown blocks until its threads end, so the log folder is no longer in use when
        // it is deleted.
        broker.shutdown();
        broker.awaitShutdown();
        zk.shutdown();
        Utils.delete(logDir);
        Utils.delete(zkDir);
    }
}
