/*
 * Keeps per-thread trace state in static ThreadLocals: a stack of open traces, a received trace
 * context, a cached null trace, collected SQL parameters and a small extension map. startTrace
 * stamps a trace, decides its sample flag and pushes it. finishTrace pops the top of the stack,
 * fills in caller, channel and elapsed time, and hands only sampled traces to sendMessage.
 * getTrace builds a child of the stack top or, when the stack is empty, of a context installed by
 * resetTraceContext. Most public entry points return early or hand back a NullTrace when
 * Log4xManager reports tracing as disabled, while the compiled filter patterns are shared by every
 * thread.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.NullTrace;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.format.TraceContext;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * The only instance state is inherited, and all bookkeeping lives in the static fields below, so
 * several instances on one thread see the same stack and context.
 */
public class TraceManager extends MessageManager {

    /**
     * The top of this stack is the current parent trace; startTrace pushes, flushTrace pops and
     * clear empties it, so starts and finishes must pair in LIFO order.
     */
    private static volatile ThreadLocal<Stack<Trace>> traceStackThreadLocal = new ThreadLocal<Stack<Trace>>();
    /**
     * Holds the context received from upstream; set by resetTraceContext, lazily created empty by
     * innerTraceContext, and removed by clear.
     */
    private static volatile ThreadLocal<TraceContext> contextThreadLocal = new ThreadLocal<TraceContext>();

    /**
     * Per-thread placeholder returned instead of null when tracing is off or no trace is open; its
     * traceId mirrors the context's traceId.
     */
    private static volatile ThreadLocal<NullTrace> nullTraceThreadLocal = new ThreadLocal<NullTrace>();

    /**
     * Keyed by JDBC-style parameter index; the TreeMap makes fillSqlParam emit values in ascending
     * index order, and a list keeps repeated values for one index.
     */
    private static volatile ThreadLocal<TreeMap<Integer, List<String>>> sqlParamThreadLocal =
            new ThreadLocal<TreeMap<Integer, List<String>>>();

    private static volatile ThreadLocal<Map<String, String>> extMapThreadLocal = new ThreadLocal<Map<String, String>>();


    /**
     * Shared by all threads and starting at 1; handleSampleFlag uses it as a global round-robin,
     * so sampling is spread across threads, not per thread.
     */
    private static AtomicInteger m_count = new AtomicInteger(1);

    /**
     * Static and shared, so constructing another TraceManager clears and refills the same list
     * that all instances match against.
     */
    private static List<Pattern> patterns = new ArrayList<Pattern>();

    public TraceManager() {
        resetFilters();
    }

    @Override
    public boolean isActive() {
        return Log4xManager.isTraceEnabled();
    }

    private void pushTrace(Trace trace) {
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
        }
        traceStackThreadLocal.get().push(trace);
    }

    /**
     * A missing stack is created empty and null is returned, so callers treat "no stack" and
     * "empty stack" alike.
     */
    private Trace popTrace() {
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
            return null;
        } else if (traceStackThreadLocal.get().isEmpty()) {
            return null;
        }
        return traceStackThreadLocal.get().pop();
    }

    private Trace peekTrace() {
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
            return null;
        } else if (traceStackThreadLocal.get().isEmpty()) {
            return null;
        }
        return traceStackThreadLocal.get().peek();
    }


    //PS trace 在上下文尚无服务名时，将自身的服务名写入当前 traceContext
    public void startTrace(Trace trace) {
        if (ignored(trace)) {
            return;
        }
        if (trace.isPs() && Strings.isBlank(innerTraceContext().getServiceName()) && Strings.isNotBlank(trace.getServiceName())) {
            innerTraceContext().setServiceName(trace.getServiceName());
        }
        trace.tickTime();
        handleTraceId(trace);
        handleSampleFlag(trace);
        pushTrace(trace);
    }

    public void setContextServiceName(String serviceName) {
        TraceContext traceContext = contextThreadLocal.get();
        if (traceContext != null && Strings.isNotBlank(serviceName)) {
            traceContext.setServiceName(serviceName);
        }
    }


    /**
     * Always closes the stack top, whichever trace that is; nothing checks that it is the trace
     * the caller started.
     */
    public void finishTrace(boolean isSuccess) {
        if (!isActive()) {
            return;
        }

        Trace trace = peekTrace();
        if (trace != null) {
            flushTrace(isSuccess);
        }
    }

    /**
     * customTrace is used only for the null check; the trace finished is still the stack top.
     */
    public <T extends Trace> void finishTrace(T customTrace, boolean isSuccess) {
        if (customTrace == null) {
            return;
        }
        finishTrace(isSuccess);
    }

    /**
     * Pops first, so even an unsampled trace leaves the stack here.
     */
    private void flushTrace(boolean isSuccess) {
        if (!isActive()) {
            return;
        }
        Trace trace = popTrace();
        if (trace == null) {
            return;
        }

        //DA trace 没有 caller 时，使用 traceContext 中的服务名；已有的 caller 不会被覆盖
        if (trace.isDa()) {
            if (Strings.isBlank(trace.getCaller()) && Strings.isNotBlank(innerTraceContext().getServiceName())) {
                trace.setCaller(innerTraceContext().getServiceName());
            }
        }

        // Only flag 1 is sent; flags copied from an upstream context, such as -1 from a
        // non-numeric field, also land in the else branch.
        if (trace.getSampleFlag() == 1) { //only output sampled traces
            trace.setSuccess(isSuccess);

            // Difference of two SysDate.currentTime readings narrowed to int, in whatever unit
            // that clock returns.
            trace.setElapsedTime((int) (SysDate.currentTime() - trace.getStartTime()));

            Logger.debug("Flush the trace: {}", trace);

            // A channel already set on the trace wins; the configured channel fills only a blank
            // one.
            if (Strings.isBlank(trace.getChannel()) && Strings.isNotBlank(Log4xManager.config().getChannel())) {
                trace.setChannel(Log4xManager.config().getChannel());
            }

            sendTrace(trace);
        } else {
            Logger.debug("No need to flush the trace: {}", trace);
        }
    }

    /**
     * A one-shot trace: it is never pushed and skips handleSampleFlag, so it is sent whatever its
     * sample flag and always marked successful.
     */
    public void logTrace(Trace trace) {
        if (ignored(trace)) {
            return;
        }

        if (trace.sameType("NullTrace")) {
            return;
        }

        trace.tickTime();
        handleTraceId(trace);
        trace.setSuccess(true);

        sendTrace(trace);

        Logger.debug("Log a single trace: {}", trace);
    }


    private void handleTraceId(Trace trace) {

        if (trace == null) {
            return;
        }

        if (!trace.isNew()) {
            return;
        }

        Logger.trace("Handle traceId, do nothing.");
    }

    /**
     * Acts only on flag 0 (undecided) and always leaves it at 1 or -1. Example: ratio 0.3 gives
     * ceil(1/0.3)=ceil(3.33)=4, so counter values 4, 8, 12… are sampled, about one trace in four;
     * ratio 0.5 gives 2, every other trace.
     */
    private void handleSampleFlag(final Trace trace) {
        if (trace.getSampleFlag() == 0) {
            //filter rules
            if (matchFilter(trace)) {
                trace.setSampleFlag(-1);
                Logger.debug("Set sample flag to false, cause matched filter list");
                return;
            }

            float sampleRatio = Log4xManager.config().getSampleRatio();

            // Ratio 1 or more samples everything without touching the counter.
            if (sampleRatio >= 1) {
                trace.setSampleFlag(1);
                Logger.debug("Set sample flag to true, cause sampleRatio >= 1");
                return;
            }

            if (sampleRatio > 0) {
                int increValue = m_count.getAndIncrement();

                if (increValue % ((int) Math.ceil(1.0F / sampleRatio)) == 0) {
                    Logger.debug("Set sample flag to true, cause hits sample");
                    trace.setSampleFlag(1);
                } else {
                    Logger.debug("Set sample flag to false, cause not hits sample");
                    trace.setSampleFlag(-1);
                }
            } else {
                Logger.debug("Set sample flag to false, cause sampleRatio <= 0");
                trace.setSampleFlag(-1);
            }
        } else {
            Logger.debug("Not Set sample flag, cause current sample flag is: {}", trace.getSampleFlag());
        }
    }

    /**
     * Uses find, so a pattern matching any substring counts; the service name is matched as is,
     * but SQL is trimmed and lowercased first, so SQL filters must be written in lowercase to
     * match.
     */
    private boolean matchFilter(final Trace trace) {
        if (patterns.size() > 0) {
            for (Pattern p : patterns) {
                if (p.matcher(trace.getServiceName()).find()) {
                    Logger.debug("Filter matched by serviceName: [{}]", trace.getServiceName());
                    return true;
                } else {
                    String sql = trace.getSql();
                    if (Strings.isNotBlank(sql) && p.matcher(sql.trim().toLowerCase()).find()) {
                        Logger.debug("Filter matched by SQL: [{}]", sql);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void sendTrace(Trace trace) {
        sendMessage(trace);
    }

    //------- getter --------

    //child
    public Trace getTrace() {
        // Never returns null: disabled tracing yields the thread's NullTrace.
        if (!isActive()) {
            Logger.debug("Tracing is disabled, return null trace.");
            return getNullTrace();
        }

        Trace trace = peekTrace(); //parent trace

        if (trace != null) {
            // The child is returned but not pushed; callers must pass it to startTrace for it to
            // become the parent of later calls.
            trace = trace.createSubTrace();
            Logger.debug("Create a subTrace from parent: {}", trace);
            return trace;
        }

        // With no open trace, a fresh trace becomes a child of the received context when one is
        // active, otherwise it is a root trace.
        trace = getNewTrace();

        TraceContext traceContext = innerTraceContext();

        if (traceContext.isActive()) { //received
            trace.convertToSubTrace(traceContext);
            Logger.debug("create a subTrace from traceContext: {}", trace);
        } else {
            Logger.debug("Create a new trace: {}", trace);
        }

        return trace;
    }

    //child   根据自定义的Trace的类型得到子Trace
    public <T extends Trace> T getTrace(Class<T> tClass) {
        if (!isActive()) {
            return null;
        }

        T customTrace = null;
        try {
            customTrace = tClass.newInstance();
        } catch (InstantiationException e) {
            Logger.info(e);
        } catch (IllegalAccessException e) {
            Logger.info(e);
        }

        if (customTrace != null) {
            Trace trace = peekTrace();
            // 若当前trace 不为空（即为应用的子调用），则直接子调用中复制的附属参数
            if (trace != null) {
                trace = trace.createSubTrace();
                customTrace.setTraceContext(trace.getTraceContext());
                customTrace.setParentId(trace.getParentId());
                customTrace.setCallType("Event");
                customTrace.setSysCode(trace.getSysCode());
                if (trace.getExtMap().get("opCode") != null) {
                    customTrace.setOpCode(trace.getExtMap().get("opCode"));
                }
                if (trace.getExtMap().get("bizCode") != null) {
                    customTrace.setBizCode(trace.getExtMap().get("bizCode"));
                }
                if (trace.getExtMap().get("bizId") != null) {
                    customTrace.setBizId(trace.getExtMap().get("bizId"));
                }
                // Called after all fields are copied, leaving growOld as the last step on the
                // custom trace.
                customTrace.growOld();
            } else { // 若当前trace 为空，则从当前线程的 traceContext 中创建子调用
                TraceContext traceContext = innerTraceContext();

                if (traceContext.isActive()) { //received
                    customTrace.convertToSubTrace(traceContext);
                }
            }
        }

        return customTrace;
    }

    //parent
    public Trace getCurrentTrace() {
        if (!isActive()) {
            return getNullTrace();
        }

        Trace trace = peekTrace();

        if (trace == null) {
            trace = getNullTrace();
        }

        Logger.debug("Get current trace: {}", trace);

        return trace;
    }

    public String getTraceId() {
        Trace trace = getCurrentTrace();

        // With no open trace (or tracing off) the id comes from the thread context, which
        // innerTraceContext creates empty if absent.
        if (trace.isNull()) {
            return innerTraceContext().getTraceId();
        }

        return trace.getTraceId();
    }

    /**
     * Resets the thread's trace context from its string form.
     *
     * @param contextString either nine '#'-separated fields
     *                      (traceId#id#sampleFlag#serialNo#serviceName#center#channel#region#cluster)
     *                      or the old '.'-separated form (traceId.id.sampleFlag[.serialNo])
     */
    public void resetTraceContext(String contextString) {
        clear();

        TraceContext traceContext = new TraceContext();

        if (Strings.isNotBlank(contextString)) {
            String[] contextFields = Strings.splitPreserveAllTokens(contextString, "#");

            debugLogWithStack("Receive the log4x context is {} and split to {}", contextString, contextFields);

            if (contextFields.length == 9) {
                Logger.info("Reset traceContext[{}]", contextString);

                traceContext.setTraceId(contextFields[0]);
                traceContext.setId(contextFields[1]);
                // A non-numeric flag becomes -1, so traces built from this context are never
                // flushed.
                traceContext.setSampleFlag(Strings.isNumeric(contextFields[2]) ? Integer.parseInt(contextFields[2]) : -1);
                traceContext.setSerialNo(contextFields[3]);
                traceContext.setServiceName(contextFields[4]);
                traceContext.setCenter(contextFields[5]);
                traceContext.setChannel(contextFields[6]);
                traceContext.setRegion(contextFields[7]);
                traceContext.setCluster(contextFields[8]);

                traceContext.setActive(true);

                // Only the nine-field form updates the cached NullTrace; the dotted form leaves
                // its previous traceId in place.
                getNullTrace().setTraceId(traceContext.getTraceId());

            } else {
                //compatible
                String oldFieldSeparator = ".";
                String[] oldContextFields = Strings.splitPreserveAllTokens(contextString, oldFieldSeparator);
                // Example: "t1.0.1" gives three fields; serialNo is read only when there are
                // exactly four and the fourth is non-blank, and anything past that is ignored.
                if (oldContextFields.length >= 3) {
                    Logger.info("Reset traceContext[{}] by old version format[2.3]", contextString);

                    traceContext.setTraceId(oldContextFields[0]);
                    traceContext.setId(oldContextFields[1]);
                    traceContext.setSampleFlag(Strings.isNumeric(oldContextFields[2]) ? Integer.parseInt(oldContextFields[2]) : -1);
                    if (oldContextFields.length == 4 && Strings.isNotBlank(oldContextFields[3])) {
                        traceContext.setSerialNo(oldContextFields[3]);
                    }
                    traceContext.setActive(true);

                } else {
                    Logger.warn("Reset traceContext[{}] failed, because the field size is not enough.", contextString);
                }
            }
        } else {
            Logger.info("Reset traceContext[{}] but failed because it's blank.", contextString);
        }
        // Stored even when parsing failed, leaving an inactive empty context rather than none.
        contextThreadLocal.set(traceContext);

    }

    /**
     * Marks the supplied context active; a null argument installs a new inactive context instead.
     */
    public void resetTraceContext(TraceContext traceContext) {
        clear();

        if (traceContext != null) {
            traceContext.setActive(true);
            contextThreadLocal.set(traceContext);
            getNullTrace().setTraceId(traceContext.getTraceId());
            Logger.info("Reset traceContext: {}", traceContext.toJsonString());
        } else {
            TraceContext tc = new TraceContext();
            contextThreadLocal.set(tc);
            Logger.info("Reset traceContext from new: {}", tc.toJsonString());
        }
    }

    /**
     * Callers never see null: an inactive empty context is created and stored on first use.
     */
    private TraceContext innerTraceContext() {

        TraceContext traceContext = contextThreadLocal.get();
        if (traceContext == null) {
            traceContext = new TraceContext();
            contextThreadLocal.set(traceContext);
        }
        return traceContext;
    }

    /**
     * Precedence: disabled tracing gives the NullTrace's context, an open trace gives its own
     * context, otherwise the thread's received context.
     */
    public TraceContext getTraceContext() {
        if (!isActive()) {
            TraceContext traceContext = getNullTrace().getTraceContext();
            Logger.debug("Get null traceContext: {}", traceContext);
            debugLogWithStack("Get the log4x context is {} ", traceContext.toString());
            return traceContext;
        }

        Trace trace = peekTrace();

        if (trace != null) {

            TraceContext traceContext = trace.getTraceContext();
            Logger.debug("Get current traceContext: {}", traceContext);
            debugLogWithStack("Get the log4x context is {} ", traceContext.toString());
            return traceContext;
        }

        TraceContext traceContext = innerTraceContext();
        Logger.debug("Get traceContext: {}", traceContext);
        debugLogWithStack("Get the log4x context is {} ", traceContext.toString());

        return traceContext;
    }

    public String getTraceContextString() {
        return getTraceContext().toString();
    }

    //------- cache --------

    private static Trace getNewTrace() {
        return new Trace();
    }

    /**
     * Created once per thread; the traceId is copied from the context only at creation, and
     * afterwards changes only through the reset methods.
     */
    private static NullTrace getNullTrace() {
        NullTrace nullTrace = nullTraceThreadLocal.get();
        if (nullTrace == null) {
            nullTrace = new NullTrace();
            if(contextThreadLocal.get() != null) {
                nullTrace.setTraceId(contextThreadLocal.get().getTraceId());
            }
            nullTraceThreadLocal.set(nullTrace);
        }
        return nullTrace;
    }


    /**
     * Removes the context but keeps and empties the stack object; the NullTrace, SQL parameters
     * and ext map are left untouched.
     */
    public void clear() {
        if (contextThreadLocal.get() != null) {
            Logger.debug("Clear traceContext: {}", contextThreadLocal.get());
            contextThreadLocal.remove();
        }
        Stack<Trace> stack = traceStackThreadLocal.get();
        if (stack != null) {
            Logger.debug("Clear stackTrace, size: {}", stack.size());
            stack.clear();
        }
    }

    //-------- filter --------

    public void resetFilters() {
        patterns.clear();
        for (String filterExp : Log4xManager.config().getFilters()) {
            patterns.add(Pattern.compile(filterExp));
        }
    }

    /**
     * No-op when collection is disabled. Example: add(1,"a"), add(2,"b"), add(1,"c") leaves
     * {1:[a,c], 2:[b]}.
     */
    public void addSqlParam(int index, String value) {

        if (Log4xManager.config().isSqlParamCollectEnabled()) {

            if (sqlParamThreadLocal.get() == null) {
                sqlParamThreadLocal.set(new TreeMap<Integer, List<String>>());
            }

            TreeMap<Integer, List<String>> sqlParamMap = sqlParamThreadLocal.get();
            List<String> params;

            if (sqlParamMap.containsKey(index)) {
                List<String> tmpList = sqlParamMap.get(index);
                params = tmpList != null ? tmpList : new ArrayList<String>();
            } else {
                params = new ArrayList<String>();
            }

            params.add(value);
            sqlParamMap.put(index, params);

        }
    }

    /**
     * Emits one element per distinct index in ascending order, joining repeated values with '|';
     * the example above gives ["a|c","b"], and gaps collapse, so indexes 1 and 3 give a
     * two-element array. The map is then removed so the next statement starts empty.
     */
    public void fillSqlParam(Trace trace) {

        if (ignored(trace)) {
            return;
        }

        if (Log4xManager.config().isSqlParamCollectEnabled()) {

            if (sqlParamThreadLocal.get() == null) {
                // Nothing was collected, so the trace's SQL parameters are left unchanged.
                return;
            }

            TreeMap<Integer, List<String>> sqlParamMap = sqlParamThreadLocal.get();

            String[] params = new String[sqlParamMap.size()];
            int index = 0;
            for (Map.Entry<Integer, List<String>> me : sqlParamMap.entrySet()) {
                List<String> paramList = me.getValue();
                if (paramList != null && paramList.size() > 0) {
                    params[index++] = Strings.join(paramList.iterator(), '|');
                } else {
                    params[index++] = "";
                }
            }
            trace.setSqlParam(params);

            clearSqlParam();
        }
    }

    public void clearSqlParam() {
        sqlParamThreadLocal.remove();
    }

    /**
     * The check runs before the insert: a map already holding 11 entries is wiped and then gets
     * the new pair, so it never exceeds 11 entries.
     */
    public void setExtParam(String key, String value) {
        if (extMapThreadLocal.get() == null) {
            extMapThreadLocal.set(new HashMap<String, String>());
        }
        Map<String, String> extMap = extMapThreadLocal.get();

        if (extMap.size() > 10) {
            Logger.warn("ExtMap contains too much values[size: {}], clear them all.", extMap.size());
            extMap.clear();
        }

        extMap.put(key, value);
    }

    /**
     * Reading removes the entry, so each value can be fetched once; a second call for the same key
     * returns null.
     */
    public String getExtParam(String key) {

        if (extMapThreadLocal.get() == null) {
            return null;
        }

        return extMapThreadLocal.get().remove(key);
    }


    //-------- private --------

    private boolean ignored(final Trace trace) {
        return !isActive() || trace == null;
    }


    /**
     * Formats with slf4j "{}" placeholders and writes a Message log through the client, with the
     * call stack, only when the configured debug level is DEBUG.
     */
    private void debugLogWithStack(String contentFormat, Object... params) {
        if ("DEBUG".equalsIgnoreCase(Log4xManager.config().getDebugLevel())) {
            FormattingTuple ft = MessageFormatter.arrayFormat(contentFormat, params);
            doDebugLogging(ft.getMessage(), true);
        }
    }

    private void debugLog(String contentFormat, Object... params) {
        if ("DEBUG".equalsIgnoreCase(Log4xManager.config().getDebugLevel())) {
            FormattingTuple ft = MessageFormatter.arrayFormat(contentFormat, params);
            doDebugLogging(ft.getMessage(), false);
        }
    }

    /**
     * Builds the JSON-shaped content by hand from host, server, optional stack and message. The
     * stack loop appends before checking depth++ > 15, so at most 17 frames are written, and those
     * include getStackTrace and these logging methods themselves.
     */
    private void doDebugLogging(String contentStr, boolean doStack) {
        if ("DEBUG".equalsIgnoreCase(Log4xManager.config().getDebugLevel())) {
            Log m = new Log();
            m.setMsgType("Message");

            StringBuilder content = new StringBuilder();
            content.append("{\"host\":\"");
            content.append(RuntimeUtils.getHostIp());
            content.append("\", \"server\":\"");
            content.append(RuntimeUtils.getCurrServerName());

            if (doStack) {
                content.append("\", \"stack\":\"");
                int depth = 0;
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    // The Java literal "\\n\\t" appends the characters backslash-n backslash-t,
                    // which stay an escape sequence inside the JSON string value rather than a
                    // real newline.
                    content.append(e.toString() + "\\n\\t");
                    if (depth++ > 15) {
                        break;
                    }
                }
            }
            content.append("\", \"message\":\"");

            content.append(contentStr);
            content.append("\"}");
            m.setContent(content.toString());
            Log4xManager.client().writeLog(m);
        }
    }
}
