/*
 * Read-only view of every setting. DefaultConfiguration supplies the defaults, and the file-based
 * configurations fill it in. Callers reach the current instance through Log4xManager.config().
 */
package com.ai.aif.log4x.config;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public interface Configuration {

    boolean isTraceEnabled();

    /**
     * A plain float; DefaultConfiguration starts it at 1.
     */
    float getSampleRatio();

    String getChannel();

    /**
     * Regular expressions; a trace whose service name or SQL matches one is not sampled.
     */
    List<String> getFilters();

    boolean isSqlParamCollectEnabled();

    String getDebugLevel();

    /**
     * Log4xClient treats "kafka" and "console" case-insensitively and sends any other value to
     * file output.
     */
    String getProducerType();

    String getProducerApi();

    /**
     * Trace, log and custom messages fall back to this topic when they have no topic of their own.
     */
    String getMsgTopic();

    String getTraceTopic();

    String getLogTopic();

    boolean isPartitioningByKey();

    boolean isTraceMaskEnabled();

    Map<String, Property<String, Pattern>> getTraceMaskPattern();

    boolean isLogMaskEnabled();

    Map<String, Property<String, Pattern>> getLogMaskPattern();

    List<CustomMessage> getCustomMessages();

    /**
     * Kafka settings by output name, and "default" and "custom".
     */
    Map<String, Properties> getMessageBrokerMap();

    String getDataDir();

    boolean isBufferedIO();

    int getBufferSize();

    boolean useSecurityAuth();

    String securityFileDir();

    String krbConfFile();

    String userKeytabFile();

    String userPrincipal();
}
