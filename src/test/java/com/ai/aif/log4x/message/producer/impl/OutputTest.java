/*
 * Checks log4x's non-Kafka outputs: one JSON line per message on the console, bracketed JSON lines
 * in files, buffered and locked file writing, and masking of trace, log and custom messages before
 * they are written. Console output is captured and parsed with Configs.printed. File output goes
 * to a TemporaryFolder, either through Configs.use or through FileProducer instances built
 * directly. The trace helper always adds a SQL parameter and an extMap "phone" value, and the
 * masking test relies on both. Configs.restore resets the configuration after each test.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.Configs;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.manager.TraceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OutputTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TraceManager tm = new TraceManager();

    @After
    public void tearDown() {
        Configs.restore();
    }

    private void trace(String serviceName, String param) {
        Trace trace = tm.getTrace();
        trace.setServiceName(serviceName);
        tm.startTrace(trace);
        // The parameter is recorded for the current trace and fillSqlParam copies it into the
        // trace; it only appears in the output when sqlParamCollectEnabled is set.
        tm.addSqlParam(1, param);
        tm.fillSqlParam(trace);
        // "13812345678" matches the phone mask 1\d{10} (a 1 followed by ten digits), so masking
        // turns it into 11 stars.
        trace.getExtMap().put("phone", "call 13812345678");
        tm.finishTrace(true);
    }

    private static Log log(String type, String content) {
        Log log = new Log();
        log.setMsgType(type);
        log.setContent(content);
        return log;
    }

    private List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void consoleOutputPrintsOneJsonLinePerMessage() throws Exception {
        Configs.console("");
        List<JsonNode> out = Configs.printed(() -> trace("OrderSV.create", "a"));
        assertEquals("OrderSV.create", out.get(0).get("serviceName").asText());
    }

    @Test
    public void fileOutputAppendsBracketedLines() throws Exception {
        // Backslashes become slashes so that a Windows path is not read as escapes inside the
        // quoted config value.
        String dir = folder.getRoot().getPath().replace('\\', '/');
        Configs.use("{file: {dataDir: '" + dir + "', bufferedIO: false}}");
        trace("OrderSV.create", "a");
        // Without another name, messages go to DEFAULT.log under dataDir.
        List<String> lines = lines(new File(dir, "DEFAULT.log"));
        // A line is a bracketed JSON array with msgType first and a msgTime that does not start
        // with 0.
        assertTrue(lines.get(0), lines.get(0).matches("\\[\\{\"msgType\":\"Trace\",\"msgTime\":[1-9].*\"serviceName\":\"OrderSV.create\".*}]"));

        // A producer built directly; of the flags, only the fourth differs from the "locked"
        // producer below, for which isLocking() is true.
        FileProducer batch = FileProducer.getFileProducer("batch", dir + "/batch", true, false, false, 0);
        // A list is written as one line holding both messages in order, as the regex below checks.
        batch.produce(Arrays.<Message>asList(log("Log", "a"), log("Log", "b")));
        batch.release();
        assertTrue(lines(new File(dir + "/batch", "DEFAULT.log")).get(0).matches("\\[\\{[^}]*\"content\":\"a\"},\\{[^}]*\"content\":\"b\"}]"));

        // two threads sharing the producer write whole lines
        FileProducer shared = FileProducer.getFileProducer("shared", dir + "/shared", true, false, false, 0);
        // Two threads each write 2000 messages to the same producer at the same time.
        Thread other = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                shared.produce(log("Log", "b"));
            }
        });
        other.start();
        for (int i = 0; i < 2000; i++) {
            shared.produce(log("Log", "a"));
        }
        other.join();
        shared.release();
        for (String line : lines(new File(dir + "/shared", "DEFAULT.log"))) {
            // Each line must be one bracketed array with no '[' inside it, so two writes never
            // interleave within a line.
            assertTrue(line, line.matches("\\[\\{[^\\[]*}]"));
        }
    }

    @Test
    public void bufferedAndLockedFileOutput() throws Exception {
        String dir = folder.getRoot().getPath().replace('\\', '/');
        // A 64 KiB buffer is far larger than one trace line, so the file stays empty until
        // resetConfig writes the buffer out: first length 0, then one line.
        Configs.use("{file: {dataDir: '" + dir + "', bufferedIO: true, bufferSize: 65536}}");
        trace("OrderSV.create", "a");
        File file = new File(dir, "DEFAULT.log");
        assertEquals(0, file.length());
        Log4xManager.client().resetConfig();
        assertEquals(1, lines(file).size());

        FileProducer locked = FileProducer.getFileProducer("locked", dir + "/locked", true, true, false, 0);
        assertTrue(locked.isLocking());
        locked.produce(log("Log", "a"));
        locked.release();
        assertEquals(1, lines(new File(dir + "/locked", "DEFAULT.log")).size());
    }

    @Test
    public void maskingStarsMatchesBeforeWriting() throws Exception {
        // After Java and config unescaping, the patterns are 1\d{10}, pwd=\w+ and \d{4}$. So
        // "pwd=secret" (10 characters) becomes 10 stars, and in "card 6222 1234" only the last
        // four digits are replaced because of the $ anchor.
        Configs.console("sqlParamCollectEnabled: true, message: {trace: {maskEnabled: true, mask: [{name: 'phone', type: 'regex', pattern: '1\\\\d{10}'}]},"
                + " log: {maskEnabled: true, mask: [{name: 'pwd', type: 'regex', pattern: 'pwd=\\\\w+'}]},"
                + " custom: [{name: 'audit', topic: 'audit', maskEnabled: true, mask: [{name: 'card', type: 'regex', pattern: '\\\\d{4}$'}]}]}");
        List<JsonNode> out = Configs.printed(() -> {
            trace("OrderSV.create", "13812345678|x");
            Log4xManager.client().writeLog(log("Log", "login pwd=secret ok"));
            Log4xManager.client().writeLog(log("audit", "card 6222 1234"));
        });
        // Only the matched digits in the SQL parameter are starred; "|x" is kept.
        assertEquals("[\"***********|x\"]", out.get(0).get("sqlParam").toString());
        assertEquals("call ***********", out.get(0).get("extMap").get("phone").asText());
        assertEquals("login ********** ok", out.get(1).get("content").asText());
        assertEquals("card 6222 ****", out.get(2).get("content").asText());

        // With maskEnabled false, the mask list is present but not applied, so the raw number is
        // printed.
        Configs.console("sqlParamCollectEnabled: true, message: {trace: {maskEnabled: false, mask: [{name: 'phone', type: 'regex', pattern: '1\\\\d{10}'}]}}");
        assertEquals("[\"13812345678\"]", Configs.printed(() -> trace("OrderSV.create", "13812345678")).get(0).get("sqlParam").toString());
    }
}
