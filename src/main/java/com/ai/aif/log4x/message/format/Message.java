/*
 * Base for every written message: a type, a time, and rendering as one line of JSON. Subclasses
 * add protected fields, which the shared mapper writes directly without going through getters.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonInclude;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.PropertyAccessor;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A message that log4x writes out. It renders its own fields, not its getters, as one line of
 * JSON, leaving out nulls.
 */
public abstract class Message {

    /**
     * One mapper is shared by all messages and configured once. Getters are ignored, so for
     * example Trace.isNull() never appears, and transient fields are skipped.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /**
     * Defaults to the runtime class's simple name, such as "Trace", "Log" or "NullTrace".
     * TypeMapper compares it with custom message names.
     */
    protected String msgType = getClass().getSimpleName();
    /**
     * Stays 0 unless set; being a primitive, it is always written.
     */
    protected long msgTime;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public boolean sameType(String type) {
        // Compares case-insensitively, and a null type never matches.
        return msgType != null && msgType.equalsIgnoreCase(type);
    }

    /**
     * "{}" when the message can't be rendered.
     */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            // Any failure yields "{}", which looks the same as an empty message.
            return "{}";
        }
    }
}
