/*
 * Test helper that swaps the global configuration. use parses a JSON string and installs it
 * through the same reconfigure path a refresh takes, and console does the same with the console
 * producer. restore rereads the file, and printed captures standard output during a run and
 * returns the JSON lines. Any test that calls use or console must call restore afterwards, since
 * the configuration is shared by every test.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.config.ConfigurationFactory;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: puts a configuration in force the way a refresh does, goes back to log4x.json, and
 * reads what the console producer printed.
 */
public final class Configs {

    public static void use(String json) {
        ConfigurationFactory.getInstance().reconfigure(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Console output; a Kafka section must be there, else the file producer is chosen.
     */
    public static void console(String keys) {
        // Example: console("traceEnabled: false") gives {producerType: 'console', kafka: {default:
        // {}}, traceEnabled: false}. An empty string adds no comma.
        use("{producerType: 'console', kafka: {default: {}}" + (keys.isEmpty() ? "" : ", " + keys) + "}");
    }

    public static void restore() {
        ConfigurationFactory.getInstance().reconfigure();
    }

    /**
     * The JSON messages that the run printed to standard output.
     */
    public static List<JsonNode> printed(Runnable run) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer; System.out is global, so output from
        // other threads during the run is captured too.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            run.run();
        } finally {
            // Restored in finally, so a run that throws does not leave standard output redirected
            // for later tests.
            System.setOut(out);
        }
        List<JsonNode> messages = new ArrayList<>();
        // \R splits on any line break. Lines that do not start with {" are skipped, which drops
        // any non-JSON output from the run.
        for (String line : buf.toString("UTF-8").split("\\R")) {
            if (line.startsWith("{\"")) {
                messages.add(new ObjectMapper().readTree(line));
            }
        }
        return messages;
    }
}
