/*
 * Checks JsonConfiguration in two ways: against the log4x.json test resource, and against inline
 * strings. It covers field values, Kafka property layering, fallbacks for bad input, the security
 * switch, and rereading the file on reconfigure. parse builds a configuration without installing
 * it, so those cases leave the global one alone. The last test rewrites the resource file and must
 * put it back.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.Configs;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.json.JsonConfiguration;
import com.ai.aif.log4x.util.Loader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JsonConfigurationTest {

    private static Configuration parse(String json) {
        // The inline inputs use unquoted keys and single quotes, which this parser accepts.
        return new JsonConfiguration(new ConfigurationSource(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void log4xJsonOnTheClasspathIsTheConfiguration() {
        // This is the configuration already in force, loaded from log4x.json on the test
        // classpath.
        Configuration config = Log4xManager.config();
        assertEquals(JsonConfiguration.class, config.getClass());
        // customTraceEnabled: false leaves the trace switch on
        assertTrue(config.isTraceEnabled());
        assertEquals("web", config.getChannel());
        // Filters come back in file order, as written.
        assertEquals(Arrays.asList("^heartbeat", "select 1"), config.getFilters());
        assertEquals("console", config.getProducerType());
        assertEquals("log4x-trace", config.getTraceTopic());
        assertEquals("log4x-all", config.getLogTopic());
        assertTrue(config.isPartitioningByKey() && config.isSqlParamCollectEnabled() && config.isTraceMaskEnabled());
        assertEquals("target/log4x-data", config.getDataDir());
        assertFalse(config.isBufferedIO());
        assertEquals(1024, config.getBufferSize());
        // sysCode and services are checked through the text of toString.
        assertTrue(config.toString().contains("sysCode=CRM"));
        assertTrue(config.toString().contains("services={order=[OrderSV.create, OrderSV.query]}"));
        // entries with a blank name, type or pattern are skipped
        assertEquals("[phone]", config.getTraceMaskPattern().keySet().toString());
        CustomMessage audit = config.getCustomMessages().get(0);
        assertEquals("log4x-audit", audit.getTopic());
        assertTrue(audit.isMaskEnabled());
        // A mask pattern maps a name to a Property whose value is the compiled Pattern.
        assertEquals("\\d{16}", audit.getMaskPattern().get("card").getValue().pattern());
        // a principal alone is not enough for security
        assertFalse(config.useSecurityAuth());
    }

    @Test
    public void kafkaSettingsAreLayeredDefaultCustomNamed() {
        // The trace output ends with bootstrap.servers and batch.size but no linger.ms. The audit
        // output has linger.ms 5 and its own client.id.
        Properties trace = Log4xManager.config().getMessageBrokerMap().get("trace");
        assertEquals("127.0.0.1:9", trace.getProperty("bootstrap.servers"));
        assertEquals("100", trace.getProperty("batch.size"));
        assertNull(trace.getProperty("linger.ms"));
        Properties audit = Log4xManager.config().getMessageBrokerMap().get("audit");
        assertEquals("1", audit.getProperty("acks"));
        assertEquals("5", audit.getProperty("linger.ms"));
        assertEquals("audit", audit.getProperty("client.id"));
    }

    @Test
    public void malformedFileOrNoKafkaSectionGivesDefaultsAndFileOutput() {
        // This JSON is cut short, so parsing fails. Every getter then falls back to its default
        // instead of throwing.
        Configuration malformed = parse("{channel: 'web', producerType: ");
        assertEquals("file", malformed.getProducerType());
        assertTrue(malformed.isTraceEnabled());
        // The default ratio of 1 keeps every trace.
        assertEquals(1f, malformed.getSampleRatio(), 0f);
        assertEquals("log4x", malformed.getTraceTopic());
        assertEquals("log4x", malformed.getDataDir());
        // Asking for kafka output without a kafka section still gives file output.
        assertEquals("file", parse("{producerType: 'kafka', channel: 'app'}").getProducerType());
    }

    @Test
    public void completeSecuritySettingsStayOn() {
        // With all five keys present, security stays on; dropping only krbConfFile turns it off.
        assertTrue(parse("{useSecurityAuth: true, userPrincipal: 'p', userKeytabFile: 'k', securityFileDir: 'd', krbConfFile: 'c'}").useSecurityAuth());
        assertFalse(parse("{useSecurityAuth: true, userPrincipal: 'p', userKeytabFile: 'k', securityFileDir: 'd'}").useSecurityAuth());
    }

    @Test
    public void reconfigureRereadsTheFile() throws Exception {
        // Resolves log4x.json to a file on disk, which works only while the resource is a plain
        // file and not inside a jar.
        File file = new File(Loader.getResource("log4x.json", null).toURI());
        byte[] original = Files.readAllBytes(file.toPath());
        try {
            // Rewrites the channel value 'web' to 'app' in the file's text.
            Files.write(file.toPath(), new String(original, StandardCharsets.UTF_8).replace("'web'", "'app'").getBytes(StandardCharsets.UTF_8));
            ConfigurationFactory.getInstance().reconfigure();
            assertEquals("app", Log4xManager.config().getChannel());
        } finally {
            // The original bytes are written back and reread in finally, so a failed assertion
            // still leaves both the resource and the global configuration as other tests expect.
            Files.write(file.toPath(), original);
            Configs.restore();
        }
        // Confirms that restore reread the original file.
        assertEquals("web", Log4xManager.config().getChannel());
    }
}
