/*
 * Carries a trace's identity across a thread or process boundary so that work done on the far side
 * joins the same trace. The nine fields are written out as one '#'-separated string by toString,
 * or as JSON by toJsonString, and the receiving side reads them back into a new context. The
 * children counter is the only state that changes after setup, and nextChild hands out sub trace
 * numbers from it.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.util.Strings;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What one process hands on to the next so that its traces join the same trace.
 */
public class TraceContext {
    // package-private: Trace copies them in and out
    String traceId;
    String id;
    int sampleFlag;
    String serialNo;
    String serviceName;
    String center;
    String channel;
    String region;
    String cluster;
    boolean active;

    /**
     * Counts the sub traces made from this context.
     */
    private final transient AtomicInteger children = new AtomicInteger();

    /**
     * Returns 1 on the first call, then 2, 3 and so on. incrementAndGet keeps the numbers distinct
     * when several threads make sub traces from the same context at once.
     */
    int nextChild() {
        return children.incrementAndGet();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSampleFlag(int sampleFlag) {
        this.sampleFlag = sampleFlag;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * traceId#id#sampleFlag#serialNo#serviceName#center#channel#region#cluster, null as empty: the
     * string that TraceManager.resetTraceContext(String) reads.
     */
    @Override
    public String toString() {
        // The int sampleFlag is boxed into the array like the other fields. Example: traceId T, id
        // 0, flag 1 and service OrderSV.create give T#0#1##OrderSV.create####, with four trailing
        // empty fields.
        return Strings.join(new Object[]{traceId, id, sampleFlag, serialNo, serviceName, center, channel, region, cluster}, '#');
    }

    public String toJsonString() {
        try {
            // Any serialization failure yields an empty JSON object instead of an exception, so
            // callers always get a string.
            return Message.MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            return "{}";
        }
    }
}
