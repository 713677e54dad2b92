/*
 * Applies per-output regex masks to messages before they are written. The output name from
 * TypeMapper picks a pattern map from the configuration: trace, log or a custom message type, each
 * with its own switch. A trace's SQL params and ext values are replaced one by one, a log's
 * content is replaced by its masked copy, and other message types pass unchanged. Every pattern in
 * the map runs in turn over the text left by the one before.
 */
package com.ai.aif.log4x.util;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.CustomMessage;
import com.ai.aif.log4x.config.Property;
import com.ai.aif.log4x.config.TypeMapper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.format.Trace;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stars out what the configured mask patterns match in a message's free text: a trace's SQL
 * params and ext values, a log's content. Each match becomes '*' of the same length.
 */
public final class DataMask {

    private DataMask() {
    }

    public static void dataMasking(final List<Message> messages) {
        for (Message message : messages) {
            dataMasking(message);
        }
    }

    public static void dataMasking(final Message message) {
        // The lookup is made for each message, so a reconfiguration applies from the next message
        // on.
        Map<String, Property<String, Pattern>> patterns = maskPatterns(TypeMapper.getName(message));
        // A null or empty map means there is nothing to mask, and the type checks are skipped.
        if (patterns == null || patterns.isEmpty()) {
            return;
        }
        if (message instanceof Trace) {
            Trace trace = (Trace) message;
            String[] params = trace.getSqlParam();
            // A null params array is skipped; null elements stay null through mask.
            for (int i = 0; params != null && i < params.length; i++) {
                params[i] = mask(params[i], patterns);
            }
            for (Map.Entry<String, String> entry : trace.getExtMap().entrySet()) {
                entry.setValue(mask(entry.getValue(), patterns));
            }
        } else if (message instanceof Log) {
            Log log = (Log) message;
            log.setContent(mask(log.getContent(), patterns));
        }
    }

    /**
     * The patterns of the message's output, or null when masking is off for it.
     */
    private static Map<String, Property<String, Pattern>> maskPatterns(final String name) {
        Configuration config = Log4xManager.config();
        if (TypeMapper.TRACE.equals(name)) {
            return config.isTraceMaskEnabled() ? config.getTraceMaskPattern() : null;
        }
        if (TypeMapper.LOG.equals(name)) {
            return config.isLogMaskEnabled() ? config.getLogMaskPattern() : null;
        }
        // Any other name is looked up as a custom message. An unknown name gives null, so masking
        // is off.
        CustomMessage custom = TypeMapper.getCustomMessage(name);
        return custom != null && custom.isMaskEnabled() ? custom.getMaskPattern() : null;
    }

    private static String mask(String text, final Map<String, Property<String, Pattern>> patterns) {
        if (text == null) {
            return null;
        }
        for (Property<String, Pattern> property : patterns.values()) {
            // Example: with the pattern \d{4} and the text "pin 1234", the match becomes "****"
            // and the result is "pin ****", the same length as before.
            Matcher matcher = property.getValue().matcher(text);
            StringBuffer buf = new StringBuffer();
            while (matcher.find()) {
                // The replacement holds only '*', never '$' or '\', so appendReplacement reads no
                // group references from it.
                matcher.appendReplacement(buf, Strings.repeat('*', matcher.group().length()));
            }
            // Later patterns run on the already starred text, so the iteration order of the map
            // can change the result when patterns overlap.
            text = matcher.appendTail(buf).toString();
        }
        return text;
    }
}
