/*
 * Sends log4x traces and logs through its Kafka output to an embedded broker that is started once
 * for the whole class, then reads the topics back and checks record keys and JSON bodies. Each
 * test switches Configs to the Kafka producer with useKafka and finishes a trace or writes logs
 * through Log4xManager.client(). It then reads with EmbeddedKafka.read. Topic names are the prefix
 * given to useKafka plus "-trace" or "-log", so startBroker has to create them beforehand.
 * Configs.restore runs after every test, and the Kerberos test also clears the JVM-wide properties
 * that the producer set.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.Configs;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.manager.TraceManager;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KafkaOutputTest {

    /** Renders as "{}": Jackson refuses the self reference. */
    public static class Broken extends Log {
        final Object self = this;
    }

    /**
     * Static so that one broker serves every test; it is started in startBroker and closed in
     * stopBroker.
     */
    private static EmbeddedKafka kafka;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TraceManager tm = new TraceManager();

    @BeforeClass
    public static void startBroker() throws Exception {
        kafka = new EmbeddedKafka();
        // Each name is a useKafka prefix ("client", "javaapi", "secure") plus the suffix that
        // useKafka appends.
        for (String topic : new String[]{"client-trace", "client-log", "javaapi-trace", "secure-trace"}) {
            kafka.createTopic(topic);
        }
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        kafka.close();
    }

    @After
    public void tearDown() {
        Configs.restore();
    }

    /**
     * keys is spliced into the config in front of "message", so it must be empty or end with a
     * comma. The broker list is given both as bootstrap.servers and as metadata.broker.list, the
     * key the old producer API reads.
     */
    private static void useKafka(String api, String topic, String keys) {
        Configs.use("{producerType: 'kafka', producerApi: '" + api + "', " + keys
                + " message: {trace: {topic: '" + topic + "-trace', partitioningByKey: true}, log: {topic: '" + topic + "-log'}},"
                + " kafka: {default: {'bootstrap.servers': '" + kafka.brokers() + "', 'metadata.broker.list': '" + kafka.brokers() + "'}}}");
    }

    /**
     * Returns the trace id; because the config sets partitioningByKey: true, the client producer
     * is expected to use it as the record key.
     */
    private String finishTrace() {
        Trace trace = tm.getTrace();
        trace.setServiceName("OrderSV.create");
        tm.startTrace(trace);
        tm.finishTrace(true);
        return trace.getTraceId();
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void producerClientSendsKeyedRecords() {
        useKafka("client", "client", "");
        String traceId = finishTrace();
        Log jsonLog = new Log();
        jsonLog.setMsgType("jsonlog");
        // client-log is read from offset 0 and its first record must be the jsonlog one, so
        // whatever Broken renders must not reach that topic ahead of it.
        Log4xManager.client().writeLog(new Broken());
        Log4xManager.client().writeLog(jsonLog);
        // resetConfig comes before the reads; the records are expected on the broker after it.
        Log4xManager.client().resetConfig();

        // get(0) throws if nothing arrives within 20 s.
        ConsumerRecord<byte[], byte[]> trace = kafka.read("client-trace", 1, 20000).get(0);
        assertEquals(traceId, text(trace.key()));
        assertTrue(text(trace.value()).contains("\"serviceName\":\"OrderSV.create\""));
        List<ConsumerRecord<byte[], byte[]>> logs = kafka.read("client-log", 1, 20000);
        // Expects msgType as the first field and a numeric msgTime as the last one.
        assertTrue(text(logs.get(0).value()), text(logs.get(0).value()).matches("\\{\"msgType\":\"jsonlog\".*,\"msgTime\":\\d+}"));
    }

    @Test
    public void oldJavaapiProducerSendsRecordsWithoutKeys() {
        useKafka("javaapi", "javaapi", "");
        finishTrace();
        Log4xManager.client().resetConfig();
        ConsumerRecord<byte[], byte[]> trace = kafka.read("javaapi-trace", 1, 20000).get(0);
        // The javaapi producer sends no key even though the trace config asks for partitioning by
        // key.
        assertNull(trace.key());
        assertTrue(text(trace.value()).contains("\"serviceName\":\"OrderSV.create\""));
    }

    @Test
    public void kerberosSettingsArePreparedBeforeTheProducer() throws Exception {
        File dir = folder.getRoot();
        // A minimal krb5.conf and an empty keytab are enough: the test only checks the files the
        // producer prepares, not a real login.
        Files.write(new File(dir, "krb5.conf").toPath(), "[libdefaults]\n".getBytes(StandardCharsets.UTF_8));
        File keytab = folder.newFile("user.keytab");
        String keys = "useSecurityAuth: true, userPrincipal: 'log4x@EXAMPLE.COM', userKeytabFile: 'user.keytab', krbConfFile: 'krb5.conf',"
                + " securityFileDir: '" + dir.getPath().replace('\\', '/') + "',";
        try {
            useKafka("client", "secure", keys);
            finishTrace();
            // The producer points java.security.krb5.conf at the absolute path of krbConfFile
            // resolved under securityFileDir.
            assertEquals(new File(dir, "krb5.conf").getAbsolutePath(), System.getProperty("java.security.krb5.conf"));
            String jaas = new String(Files.readAllBytes(new File(System.getProperty("java.security.auth.login.config")).toPath()), StandardCharsets.UTF_8);
            assertTrue(jaas, jaas.startsWith("KafkaClient {") && jaas.contains("principal=\"log4x@EXAMPLE.COM\"")
                    && jaas.contains("keyTab=\"" + keytab.getAbsolutePath().replace('\\', '/') + "\""));

            // With the keytab gone, setting up the producer again must fail with exactly this
            // message.
            keytab.delete();
            useKafka("client", "secure", keys);
            try {
                finishTrace();
                fail("a missing keytab must fail the producer");
            } catch (RuntimeException e) {
                assertEquals("Kafka securityPrepare failed", e.getMessage());
            }
        } finally {
            // These are JVM-wide properties, so they are cleared even when an assertion fails,
            // keeping them away from later tests.
            System.clearProperty("java.security.krb5.conf");
            System.clearProperty("java.security.auth.login.config");
        }
    }
}
