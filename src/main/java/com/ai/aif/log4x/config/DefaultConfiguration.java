/*
 * Holds every setting with its default and is filled through setters by the configuration readers.
 * Getters that resolve a fallback, such as the trace and log topics, compute it on each call
 * rather than storing it. checkSecurityAuthConfig must run after the security settings are set,
 * since it judges their final values. toString prints every field, for the log.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Strings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The settings in force when no configuration file is read, and the base that the file
 * configurations fill.
 */
public class DefaultConfiguration implements Configuration {

    /**
     * Kafka properties keyed by output name, plus "default" and "custom". It is empty here, so any
     * lookup gives null until a subclass fills it.
     */
    protected final Map<String, Properties> messageBrokerMap = new HashMap<>();
    /**
     * Both pattern maps keep insertion order and are returned live by their getters, so entries
     * added later are seen by every reader.
     */
    protected final Map<String, Property<String, Pattern>> traceMaskPattern = new LinkedHashMap<>();
    protected final Map<String, Property<String, Pattern>> logMaskPattern = new LinkedHashMap<>();
    /**
     * Filled only by subclasses; no getter is declared in this class.
     */
    protected final Map<String, String> threadGatheringCategory = new LinkedHashMap<>();
    /**
     * Order matters: TypeMapper.getCustomMessage returns the first entry whose name matches.
     */
    protected final List<CustomMessage> customMessageConf = new ArrayList<>();

    /**
     * Kept in the order addFilter was called, with duplicates and nulls appended as given.
     */
    private final List<String> filters = new ArrayList<>();
    /**
     * addServices replaces the list if the group name is already present.
     */
    private final Map<String, List<String>> services = new LinkedHashMap<>();

    /**
     * By default tracing is on, every trace is sampled, output goes to buffered files under
     * "log4x", and Kafka would use the client API with topic "log4x".
     */
    private boolean traceEnabled = true;
    private float sampleRatio = 1;
    private String channel;
    private boolean sqlParamCollectEnabled;
    private String debugLevel;
    private String producerType = "file";
    private String producerApi = "client";
    private String msgTopic = "log4x";
    private String traceTopic;
    private String logTopic;
    private boolean partitioningByKey;
    private boolean traceMaskEnabled;
    private boolean logMaskEnabled;
    private String dataDir = "log4x";
    private boolean bufferedIO = true;
    /**
     * Passed with bufferedIO to the file producer.
     */
    private int bufferSize = 8192;
    private boolean useSecurityAuth;
    private String securityFileDir;
    private String krbConfFile;
    private String userKeytabFile;
    private String userPrincipal;
    /**
     * The settings from here down have setters but no getters in this class; toString is where
     * they show up.
     */
    private boolean logEnabled;
    private boolean metricEnabled;
    private boolean customTraceEnabled;
    private int localBufferSize;
    private int messageBatchSize;
    private boolean selfMonitorEnabled;
    private String ipConfigPrefix;
    private String sysCode;
    private int paramMaxLength;
    private String defaultBufferFullPolicy;
    private String fetchMetaFieldImplClass;
    private Map<String, String> envVariablesName;
    private String probeType;
    private boolean entrance;
    private String bufferFullPolicyOfTrace;
    private String bufferFullPolicyOfLog;
    private String metricTopic;
    private String bufferFullPolicyOfMetric;
    private int timeInterval;
    private boolean threadGatheringEnabled;
    private String threadDumpThreshold;
    private boolean dataSourceGatheringEnabled;
    private String dataSourceGatheringType;
    private int maxHistory;
    private String fileNamePattern;
    private boolean timeSyncEnabled;
    private String ntpServer;

    /**
     * Appends without any check.
     */
    public void addFilter(String filter) {
        filters.add(filter);
    }

    public void addServices(String group, List<String> serviceNames) {
        services.put(group, serviceNames);
    }

    /**
     * Security stays on only when the principal, the keytab, the krb5 conf and their folder are
     * all given.
     */
    public void checkSecurityAuthConfig() {
        // Applies only when security is on; a single blank value among the four turns it off. For
        // example, a principal and keytab with no krbConfFile logs the error and sets
        // useSecurityAuth to false.
        if (useSecurityAuth && (Strings.isBlank(userPrincipal) || Strings.isBlank(userKeytabFile)
                || Strings.isBlank(securityFileDir) || Strings.isBlank(krbConfFile))) {
            Logger.error("useSecurityAuth needs userPrincipal, userKeytabFile, securityFileDir and krbConfFile, security auth is turned off");
            useSecurityAuth = false;
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    @Override
    public float getSampleRatio() {
        return sampleRatio;
    }

    /**
     * Takes text, trims it and parses it, so " 0.25" gives 0.25. Null throws NullPointerException,
     * and text that is not a number throws NumberFormatException. Values below 0 or above 1 are
     * kept as given.
     */
    public void setSampleRatio(String sampleRatio) {
        this.sampleRatio = Float.parseFloat(sampleRatio.trim());
    }

    @Override
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public List<String> getFilters() {
        return filters;
    }

    @Override
    public boolean isSqlParamCollectEnabled() {
        return sqlParamCollectEnabled;
    }

    public void setSqlParamCollectEnabled(boolean sqlParamCollectEnabled) {
        this.sqlParamCollectEnabled = sqlParamCollectEnabled;
    }

    @Override
    public String getDebugLevel() {
        return debugLevel;
    }

    public void setDebugLevel(String debugLevel) {
        this.debugLevel = debugLevel;
    }

    @Override
    public String getProducerType() {
        return producerType;
    }

    /**
     * Stored in the case given; Log4xClient compares it case-insensitively.
     */
    public void setProducerType(String producerType) {
        this.producerType = producerType;
    }

    @Override
    public String getProducerApi() {
        return producerApi;
    }

    public void setProducerApi(String producerApi) {
        this.producerApi = producerApi;
    }

    @Override
    public String getMsgTopic() {
        return msgTopic;
    }

    public void setMsgTopic(String msgTopic) {
        this.msgTopic = msgTopic;
    }

    /**
     * A blank trace topic means the message topic.
     */
    @Override
    public String getTraceTopic() {
        // Null or blank falls back to msgTopic at each call. With no trace topic and msgTopic
        // "log4x", the result is "log4x".
        return Strings.isBlank(traceTopic) ? msgTopic : traceTopic;
    }

    public void setTraceTopic(String traceTopic) {
        this.traceTopic = traceTopic;
    }

    @Override
    public String getLogTopic() {
        // Follows the same fallback as getTraceTopic, but for logs.
        return Strings.isBlank(logTopic) ? msgTopic : logTopic;
    }

    public void setLogTopic(String logTopic) {
        this.logTopic = logTopic;
    }

    @Override
    public boolean isPartitioningByKey() {
        return partitioningByKey;
    }

    public void setPartitioningByKey(boolean partitioningByKey) {
        this.partitioningByKey = partitioningByKey;
    }

    @Override
    public boolean isTraceMaskEnabled() {
        return traceMaskEnabled;
    }

    public void setTraceMaskEnabled(boolean traceMaskEnabled) {
        this.traceMaskEnabled = traceMaskEnabled;
    }

    @Override
    public Map<String, Property<String, Pattern>> getTraceMaskPattern() {
        return traceMaskPattern;
    }

    @Override
    public boolean isLogMaskEnabled() {
        return logMaskEnabled;
    }

    public void setLogMaskEnabled(boolean logMaskEnabled) {
        this.logMaskEnabled = logMaskEnabled;
    }

    @Override
    public Map<String, Property<String, Pattern>> getLogMaskPattern() {
        return logMaskPattern;
    }

    @Override
    public List<CustomMessage> getCustomMessages() {
        return customMessageConf;
    }

    @Override
    public Map<String, Properties> getMessageBrokerMap() {
        return messageBrokerMap;
    }

    @Override
    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        // Null is stored as given.
        this.dataDir = dataDir;
    }

    @Override
    public boolean isBufferedIO() {
        return bufferedIO;
    }

    public void setBufferedIO(boolean bufferedIO) {
        this.bufferedIO = bufferedIO;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Stored as given, without a range check.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public boolean useSecurityAuth() {
        return useSecurityAuth;
    }

    public void setUseSecurityAuth(boolean useSecurityAuth) {
        // Setting this to true is rechecked by checkSecurityAuthConfig against the four security
        // values.
        this.useSecurityAuth = useSecurityAuth;
    }

    @Override
    public String securityFileDir() {
        return securityFileDir;
    }

    public void setSecurityFileDir(String securityFileDir) {
        this.securityFileDir = securityFileDir;
    }

    @Override
    public String krbConfFile() {
        return krbConfFile;
    }

    public void setKrbConfFile(String krbConfFile) {
        this.krbConfFile = krbConfFile;
    }

    @Override
    public String userKeytabFile() {
        return userKeytabFile;
    }

    public void setUserKeytabFile(String userKeytabFile) {
        this.userKeytabFile = userKeytabFile;
    }

    @Override
    public String userPrincipal() {
        return userPrincipal;
    }

    public void setUserPrincipal(String userPrincipal) {
        this.userPrincipal = userPrincipal;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setMetricEnabled(boolean metricEnabled) {
        this.metricEnabled = metricEnabled;
    }

    public void setCustomTraceEnabled(boolean customTraceEnabled) {
        this.customTraceEnabled = customTraceEnabled;
    }

    public void setLocalBufferSize(int localBufferSize) {
        this.localBufferSize = localBufferSize;
    }

    public void setMessageBatchSize(int messageBatchSize) {
        this.messageBatchSize = messageBatchSize;
    }

    public void setSelfMonitorEnabled(boolean selfMonitorEnabled) {
        this.selfMonitorEnabled = selfMonitorEnabled;
    }

    public void setIpConfigPrefix(String ipConfigPrefix) {
        this.ipConfigPrefix = ipConfigPrefix;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public void setParamMaxLength(int paramMaxLength) {
        this.paramMaxLength = paramMaxLength;
    }

    public void setDefaultBufferFullPolicy(String defaultBufferFullPolicy) {
        this.defaultBufferFullPolicy = defaultBufferFullPolicy;
    }

    public void setFetchMetaFieldImplClass(String fetchMetaFieldImplClass) {
        this.fetchMetaFieldImplClass = fetchMetaFieldImplClass;
    }

    public void setEnvVariablesName(Map<String, String> envVariablesName) {
        // Keeps the caller's map itself, not a copy, so later changes to that map show through.
        this.envVariablesName = envVariablesName;
    }

    public void setProbeType(String probeType) {
        this.probeType = probeType;
    }

    public void setEntrance(boolean entrance) {
        this.entrance = entrance;
    }

    public void setBufferFullPolicyOfTrace(String bufferFullPolicyOfTrace) {
        this.bufferFullPolicyOfTrace = bufferFullPolicyOfTrace;
    }

    public void setBufferFullPolicyOfLog(String bufferFullPolicyOfLog) {
        this.bufferFullPolicyOfLog = bufferFullPolicyOfLog;
    }

    public void setMetricTopic(String metricTopic) {
        this.metricTopic = metricTopic;
    }

    public void setBufferFullPolicyOfMetric(String bufferFullPolicyOfMetric) {
        this.bufferFullPolicyOfMetric = bufferFullPolicyOfMetric;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public void setThreadGatheringEnabled(boolean threadGatheringEnabled) {
        this.threadGatheringEnabled = threadGatheringEnabled;
    }

    public void setThreadDumpThreshold(String threadDumpThreshold) {
        this.threadDumpThreshold = threadDumpThreshold;
    }

    public void setDataSourceGatheringEnabled(boolean dataSourceGatheringEnabled) {
        this.dataSourceGatheringEnabled = dataSourceGatheringEnabled;
    }

    public void setDataSourceGatheringType(String dataSourceGatheringType) {
        this.dataSourceGatheringType = dataSourceGatheringType;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }

    public void setFileNamePattern(String fileNamePattern) {
        this.fileNamePattern = fileNamePattern;
    }

    public void setTimeSyncEnabled(boolean timeSyncEnabled) {
        this.timeSyncEnabled = timeSyncEnabled;
    }

    public void setNtpServer(String ntpServer) {
        this.ntpServer = ntpServer;
    }

    /**
     * Every setting as name=value, for the log.
     */
    @Override
    public String toString() {
        // Reflection covers only the fields declared in DefaultConfiguration, even though the
        // printed name is the runtime class's simple name. The JDK doesn't fix the order of
        // getDeclaredFields. Private fields can be read because the access happens inside this
        // class; a refused read prints "?".
        StringBuilder buf = new StringBuilder(getClass().getSimpleName()).append("{");
        for (Field field : DefaultConfiguration.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    buf.append(field.getName()).append("=").append(field.get(this)).append(", ");
                } catch (IllegalAccessException e) {
                    buf.append(field.getName()).append("=?, ");
                }
            }
        }
        // Drops the trailing ", ", giving for example "DefaultConfiguration{messageBrokerMap={},
        // ..., ntpServer=null}".
        return buf.substring(0, buf.length() - 2) + "}";
    }
}
