/*
 * Drives TraceManager end to end with the console producer and asserts on the JSON that each
 * finished trace prints. It covers nesting and ids, SQL parameter collection, sampling and
 * filters, context strings passed to another thread, custom trace types, and the bounded ext
 * parameter store. tearDown clears the manager's trace and SQL state and restores the
 * configuration, so no test leaks state into the next.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Configs;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.format.TraceContext;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TraceManagerTest {

    /**
     * A custom trace type; its simple class name shows up as msgType.
     */
    public static class AuditTrace extends Trace {
    }

    private TraceManager tm = new TraceManager();

    @After
    public void tearDown() {
        tm.clear();
        tm.clearSqlParam();
        Configs.restore();
    }

    /**
     * getTrace hands out the trace to fill and startTrace makes it current, so a later start nests
     * under it.
     */
    private Trace start(String serviceName, String callType) {
        Trace trace = tm.getTrace();
        trace.setServiceName(serviceName);
        trace.setCallType(callType);
        tm.startTrace(trace);
        return trace;
    }

    /** Opens and finishes one trace per service name. */
    private List<JsonNode> run(String... serviceNames) throws Exception {
        // Each trace is finished before the next one starts, so all of them run at the same level.
        return Configs.printed(() -> {
            for (String name : serviceNames) {
                start(name, "PS");
                tm.finishTrace(true);
            }
        });
    }

    @Test
    public void tracedCallWithNestedSqlCall() throws Exception {
        List<JsonNode> out = Configs.printed(() -> {
            start("OrderSV.create", "PS");
            // Started while the root is open, so it becomes the root's child, with id 0.1 and
            // parent 0.
            Trace sql = start(null, "DA");
            sql.setSql("insert into orders values (?, ?)");
            // Params are added by index, out of order and with index 3 repeated. The output
            // ["a","b|c"] shows that values are ordered by index, gaps are dropped, and a repeated
            // index joins its values with |.
            tm.addSqlParam(3, "b");
            tm.addSqlParam(1, "a");
            tm.addSqlParam(3, "c");
            tm.fillSqlParam(sql);
            // The inner SQL trace finishes first, so it prints before the root, which ends as a
            // failure.
            tm.finishTrace(true);
            tm.finishTrace(false);
        });
        assertEquals(2, out.size());
        JsonNode sql = out.get(0);
        JsonNode root = out.get(1);
        assertEquals(root.get("traceId"), sql.get("traceId"));
        assertEquals("0", root.get("id").asText());
        assertEquals("0.1", sql.get("id").asText());
        assertEquals("0", sql.get("parentId").asText());
        // The child's caller is the parent's service name.
        assertEquals("OrderSV.create", sql.get("caller").asText());
        assertEquals("[\"a\",\"b|c\"]", sql.get("sqlParam").toString());
        assertTrue(sql.get("success").asBoolean());
        assertFalse(root.get("success").asBoolean());
        // web is the channel set in log4x.json.
        assertEquals("web", root.get("channel").asText());
        assertTrue(root.get("elapsedTime").asInt() >= 0);
    }

    @Test
    public void samplingAndFiltersDropTraces() throws Exception {
        // heartbeat.ping matches the ^heartbeat filter in log4x.json, so nothing prints.
        assertEquals(0, run("heartbeat.ping").size());
        Trace select = tm.getTrace();
        select.setServiceName("OrderDAO.query");
        // Even with leading spaces and different case from the filter 'select 1', the trace gets
        // sample flag -1.
        select.setSql("  SELECT 1 FROM dual");
        tm.startTrace(select);
        assertEquals(-1, select.getSampleFlag());
        tm.finishTrace(true);

        Configs.console("message: {trace: {sampleRatio: '0.5'}}");
        // Exactly 2 of 4 traces print, so sampling at 0.5 gives a fixed count here.
        assertEquals(2, run("a", "b", "c", "d").size());
        Configs.console("message: {trace: {sampleRatio: '0'}}");
        assertEquals(0, run("a").size());
        Configs.console("traceEnabled: false");
        // With tracing off, the plain getTrace returns a null-object trace, while the typed
        // getTrace returns null.
        assertTrue(tm.getTrace().isNull());
        assertNull(tm.getTrace(AuditTrace.class));
        assertEquals(0, run("a").size());
    }

    @Test
    public void contextHandedToAnotherThreadMakesASubTrace() throws Exception {
        start("OrderSV.create", "PS");
        // The string is captured on this thread and parsed on the other, as if it were sent
        // between processes.
        String context = tm.getTraceContextString();
        String traceId = tm.getTraceId();
        final JsonNode[] remote = new JsonNode[1];
        final String[] remoteTraceId = new String[1];
        Thread thread = new Thread(() -> {
            TraceManager other = new TraceManager();
            other.resetTraceContext(context);
            remoteTraceId[0] = other.getTraceId();
            try {
                remote[0] = Configs.printed(() -> {
                    Trace trace = other.getTrace();
                    other.startTrace(trace);
                    other.finishTrace(true);
                }).get(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        // join makes the other thread's writes to the arrays visible here.
        thread.join();
        // Example: after the traceId come id 0, flag 1, an empty serialNo, the service name, then
        // four empty fields.
        assertEquals(traceId + "#0#1##OrderSV.create####", context);
        assertEquals(traceId, remoteTraceId[0]);
        assertEquals(traceId, remote[0].get("traceId").asText());
        assertEquals("0", remote[0].get("parentId").asText());
        // The received id 0 gets child number 1, giving 0.1 with parent 0.
        assertEquals("0.1", remote[0].get("id").asText());
    }

    @Test
    public void receivedContextFormats() throws Exception {
        // A flag of -1 in the received context means the next run prints nothing.
        tm.resetTraceContext("t1#0.2#-1#S1#svc####");
        assertEquals("t1", tm.getTraceId());
        assertEquals(0, run("a").size());
        // Dotted form: traceId t2, id 0, flag 1, serialNo S9. The service name is set afterwards
        // through setContextServiceName.
        tm.resetTraceContext("t2.0.1.S9");
        tm.setContextServiceName("PayCSV");
        assertEquals("t2#0#1#S9#PayCSV####", tm.getTraceContextString());
        JsonNode sub = run("a").get(0);
        assertEquals("t2", sub.get("traceId").asText());
        assertEquals("S9", sub.get("serialNo").asText());
        // A dotted context with only two parts is not active, so the next trace gets a new
        // traceId.
        tm.resetTraceContext("t3.0");
        assertFalse(tm.getTraceContext().isActive());
        assertNotEquals("t3", run("a").get(0).get("traceId").asText());

        TraceContext context = new TraceContext();
        context.setTraceId("t4");
        context.setId("0.3");
        context.setSampleFlag(1);
        // An object context behaves the same way: id 0.3 gets child number 1, giving 0.3.1.
        tm.resetTraceContext(context);
        assertEquals("0.3.1", run("a").get(0).get("id").asText());
        tm.clear();
        // clear drops the received context as well.
        assertNull(tm.getTraceId());
    }

    @Test
    public void customAndOneShotTraces() throws Exception {
        List<JsonNode> out = Configs.printed(() -> {
            Trace root = start("OrderSV.create", "PS");
            root.setOpCode("op1");
            // The custom trace starts while the root is open and is finished on its own through
            // finishTrace(audit, ...), while the root stays current.
            AuditTrace audit = tm.getTrace(AuditTrace.class);
            tm.startTrace(audit);
            tm.finishTrace(audit, true);
            tm.finishTrace(true);
        });
        JsonNode audit = out.get(0);
        assertEquals("AuditTrace", audit.get("msgType").asText());
        // Custom traces get call type Event and carry the root's opCode in their extMap.
        assertEquals("Event", audit.get("callType").asText());
        assertEquals(out.get(1).get("traceId"), audit.get("traceId"));
        assertEquals("0", audit.get("parentId").asText());
        assertEquals("op1", audit.get("extMap").get("opCode").asText());

        Configs.console("message: {trace: {sampleRatio: '0'}}");
        // logTrace prints the trace even with a sample ratio of 0.
        assertEquals(1, Configs.printed(() -> tm.logTrace(new Trace())).size());
    }

    @Test
    public void sqlAndExtParams() throws Exception {
        // Eleven puts, k0 through k10.
        for (int i = 0; i < 11; i++) {
            tm.setExtParam("k" + i, "v" + i);
        }
        assertEquals("v0", tm.getExtParam("k0"));
        // getExtParam removes the value, so a second read gives null.
        assertNull(tm.getExtParam("k0"));
        tm.setExtParam("k0", "again");
        tm.setExtParam("k11", "v11");
        // Adding k11 evicts k1, the oldest entry left after k0 was taken and added again.
        assertNull(tm.getExtParam("k1"));
        assertEquals("v11", tm.getExtParam("k11"));

        Configs.console("sqlParamCollectEnabled: false");
        Trace trace = new Trace();
        tm.addSqlParam(1, "a");
        tm.fillSqlParam(trace);
        // With collection off, the trace's params stay null after addSqlParam and fillSqlParam.
        assertNull(trace.getSqlParam());
    }

    @Test
    public void debugLevelWritesContextLogs() throws Exception {
        // At debug level, resetTraceContext itself prints a Message log that holds the server name
        // and the received context.
        Configs.console("debugLevel: 'debug'");
        List<JsonNode> out = Configs.printed(() -> tm.resetTraceContext("t5#0#1######"));
        assertEquals("Message", out.get(0).get("msgType").asText());
        String content = out.get(0).get("content").asText();
        // DEFAULT is the server name while log4x.server.name is unset.
        assertTrue(content, content.contains("\"server\":\"DEFAULT\"") && content.contains("Receive the log4x context is t5#0#1"));
    }
}
