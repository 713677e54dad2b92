/*
 * Holds one traced call and its place in the trace. createSubTrace and convertToSubTrace make a
 * child that takes the parent's traceId, its sampling decision and its routing fields.
 * getTraceContext and setTraceContext copy the linking fields to and from a TraceContext, which is
 * how a trace crosses to another process. Only non-transient fields reach the JSON line.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.common.datetime.SysDate;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One call in a trace. A new Trace is a root with a fresh traceId and id "0"; its sub traces get
 * the ids "0.1", "0.2", and theirs "0.1.1" and so on. sampleFlag 0 means undecided, 1 sampled and
 * -1 dropped.
 */
public class Trace extends Message {

    protected String traceId;
    protected String id;
    protected String parentId;
    /**
     * Copied to every child, so a decision made once holds for the whole trace.
     */
    protected int sampleFlag;
    protected String serialNo;
    protected String serviceName;
    protected String callType;
    protected String caller;
    protected String channel;
    protected String sysCode;
    protected String center;
    protected String region;
    protected String cluster;
    protected long startTime;
    protected int elapsedTime;
    protected boolean success;
    protected String sql;
    protected String[] sqlParam;
    /**
     * Each child gets its own copy, so entries added to a child later don't reach its parent.
     */
    protected Map<String, String> extMap = new HashMap<>();

    /**
     * True only for a root made by the constructor. createSubTrace, convertToSubTrace and growOld
     * set it to false, and nothing sets it back.
     */
    private transient boolean isNew = true;
    /**
     * Counts the children made from this trace; being atomic, concurrent createSubTrace calls
     * still get distinct numbers.
     */
    private final transient AtomicInteger children = new AtomicInteger();

    public Trace() {
        // A random UUID without its dashes, which gives 32 hex characters.
        traceId = UUID.randomUUID().toString().replace("-", "");
        id = "0";
    }

    /**
     * The child starts with no service name, call type, caller, times or SQL, and its own child
     * counter starts at zero. For example, on a trace with id "0.2" the first call gives "0.2.1"
     * with parent "0.2".
     */
    public Trace createSubTrace() {
        Trace sub = new Trace();
        sub.traceId = traceId;
        sub.sampleFlag = sampleFlag;
        sub.serialNo = serialNo;
        sub.sysCode = sysCode;
        sub.channel = channel;
        sub.center = center;
        sub.region = region;
        sub.cluster = cluster;
        sub.extMap = new HashMap<>(extMap);
        sub.parentId = id;
        sub.id = id + "." + children.incrementAndGet();
        sub.isNew = false;
        return sub;
    }

    /**
     * Makes this trace a child of the trace that sent the context.
     */
    public void convertToSubTrace(TraceContext context) {
        // Fields not carried in the context keep their values here. Unlike createSubTrace, the
        // trace does not take sysCode or extMap.
        traceId = context.traceId;
        sampleFlag = context.sampleFlag;
        serialNo = context.serialNo;
        channel = context.channel;
        center = context.center;
        region = context.region;
        cluster = context.cluster;
        parentId = context.id;
        // The number comes from the context, so traces converted from the same context get
        // different ids.
        id = context.id + "." + context.nextChild();
        isNew = false;
    }

    public TraceContext getTraceContext() {
        // Builds a new context on each call; it carries serviceName, but not sysCode or extMap.
        TraceContext context = new TraceContext();
        context.traceId = traceId;
        context.id = id;
        context.sampleFlag = sampleFlag;
        context.serialNo = serialNo;
        context.serviceName = serviceName;
        context.center = center;
        context.channel = channel;
        context.region = region;
        context.cluster = cluster;
        return context;
    }

    /**
     * Unlike convertToSubTrace, this takes the context's id itself, so this trace becomes that
     * same node rather than its child; parentId and isNew are left unchanged.
     */
    public void setTraceContext(TraceContext context) {
        traceId = context.traceId;
        id = context.id;
        sampleFlag = context.sampleFlag;
        serialNo = context.serialNo;
        serviceName = context.serviceName;
        center = context.center;
        channel = context.channel;
        region = context.region;
        cluster = context.cluster;
    }

    public boolean isNew() {
        return isNew;
    }

    public void growOld() {
        isNew = false;
    }

    public boolean isNull() {
        return false;
    }

    public boolean isPs() {
        // Compares case-insensitively; a null call type gives false.
        return "PS".equalsIgnoreCase(callType);
    }

    public boolean isDa() {
        return "DA".equalsIgnoreCase(callType);
    }

    /**
     * Records only the start time, in epoch milliseconds; elapsedTime is set separately through
     * setElapsedTime.
     */
    public void tickTime() {
        startTime = SysDate.currentTime();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getSampleFlag() {
        return sampleFlag;
    }

    public void setSampleFlag(int sampleFlag) {
        this.sampleFlag = sampleFlag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String[] getSqlParam() {
        return sqlParam;
    }

    public void setSqlParam(String[] sqlParam) {
        this.sqlParam = sqlParam;
    }

    public Map<String, String> getExtMap() {
        return extMap;
    }

    /**
     * These values go into extMap, so they are written inside it, and children created afterwards
     * inherit them.
     */
    public void setOpCode(String opCode) {
        extMap.put("opCode", opCode);
    }

    public void setBizCode(String bizCode) {
        extMap.put("bizCode", bizCode);
    }

    public void setBizId(String bizId) {
        extMap.put("bizId", bizId);
    }
}
