/*
 * Checks the configuration loaded through AmberConfigurationFactory. Before any test, the class
 * writes log4x.yaml into target/amber-center. The tests then assert that its values are in force,
 * that a reload callback installs new YAML which the next trace uses, and that a system property
 * turns the factory off. Each test ends with Configs.restore.
 */
package com.ai.aif.log4x.config.amber;

import com.ai.aif.log4x.Configs;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.ConfigurationFactory;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.manager.TraceManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Runs in a JVM of its own whose classpath holds amber.properties (src/test/amber).
 */
public class AmberConfigurationTest {

    /**
     * Example: YAML.replace("amber", "refreshed") changes the channel amber to refreshed and the
     * topic amber-trace to refreshed-trace.
     */
    private static final String YAML = "producerType: console\nchannel: amber\nkafka:\n  default:\n    acks: 1\n"
            + "message:\n  trace:\n    topic: amber-trace\n";

    @BeforeClass
    public static void center() throws Exception {
        // The path is relative to the working directory; mkdirs does nothing if the directory
        // already exists.
        File dir = new File("target/amber-center");
        dir.mkdirs();
        Files.write(new File(dir, "log4x.yaml").toPath(), YAML.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        Configs.restore();
    }

    @Test
    public void log4xYamlFromTheCenterIsTheConfiguration() {
        // The class shows that the Amber factory, not the JSON one, supplied the configuration in
        // force.
        assertEquals(AmberConfiguration.class, Log4xManager.config().getClass());
        assertEquals("amber", Log4xManager.config().getChannel());
        assertEquals("amber-trace", Log4xManager.config().getTraceTopic());
        assertEquals("1", Log4xManager.config().getMessageBrokerMap().get("default").getProperty("acks"));
    }

    @Test
    public void reloadMakesTheNewYamlTheConfiguration() throws Exception {
        // reload takes the YAML as a stream and makes it the live configuration.
        new AmberConfigurationCallBack().reload(new ByteArrayInputStream(YAML.replace("amber", "refreshed").getBytes(StandardCharsets.UTF_8)));
        assertEquals("refreshed", Log4xManager.config().getChannel());
        TraceManager tm = new TraceManager();
        // The channel of the first printed message shows that the trace picked up the reloaded
        // value.
        assertEquals("refreshed", Configs.printed(() -> {
            Trace trace = tm.getTrace();
            trace.setServiceName("OrderSV.create");
            tm.startTrace(trace);
            tm.finishTrace(true);
        }).get(0).get("channel").asText());
    }

    @Test
    public void amberCanBeTurnedOff() {
        // The property is set only around the isActive call and cleared in finally, so later tests
        // see the default.
        System.setProperty("log4x.use.amber", "false");
        try {
            assertFalse(new AmberConfigurationFactory().isActive());
        } finally {
            System.clearProperty("log4x.use.amber");
        }
        // Switching off a new factory instance leaves the factory already in force unchanged.
        assertEquals(AmberConfigurationFactory.class, ConfigurationFactory.getInstance().getClass());
    }
}
