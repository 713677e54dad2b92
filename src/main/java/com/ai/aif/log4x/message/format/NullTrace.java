/*
 * A Trace that reports isNull and has a null traceId, so its JSON leaves the traceId out.
 */
package com.ai.aif.log4x.message.format;

/**
 * Stands in for a trace when tracing is off or no trace is open. It has no traceId of its own.
 */
public class NullTrace extends Trace {

    public NullTrace() {
        setTraceId(null);
    }

    @Override
    public boolean isNull() {
        return true;
    }
}
