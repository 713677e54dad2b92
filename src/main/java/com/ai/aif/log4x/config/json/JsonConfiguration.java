/*
 * Builds the log4x configuration from a JSON document by copying each recognised key onto the
 * inherited DefaultConfiguration setters and collections. The parser is lenient: comments,
 * unquoted field names and single quotes are all accepted. The constructor parses the stream, and
 * loadConfiguration walks the tree from the top, handing the message, Kafka, file and metric
 * sections to private loaders. A key that is absent leaves its inherited value as it was. Kafka
 * sections become Properties chained through defaults, and mask sections become maps of compiled
 * regexes. A read failure is logged and the defaults stay in place.
 */
package com.ai.aif.log4x.config.json;

import com.ai.aif.log4x.config.ConfigurationSource;
import com.ai.aif.log4x.config.CustomMessage;
import com.ai.aif.log4x.config.DefaultConfiguration;
import com.ai.aif.log4x.config.Property;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonParser;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class JsonConfiguration extends DefaultConfiguration {

    /**
     * Builds an instance without reading any source, so neither parsing nor the file fallback
     * below runs; loadConfiguration is protected, so a subclass can still feed it a tree of its
     * own.
     */
    protected JsonConfiguration(){

    }

    public JsonConfiguration(final ConfigurationSource configurationSource) {
        ObjectMapper objMapper = new ObjectMapper();
        objMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        objMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        objMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

        JsonNode rootNode;
        try {
            // Malformed JSON raises JsonProcessingException, which is an IOException, so it is
            // logged and the defaults remain. Unchecked failures thrown while loading, such as
            // PatternSyntaxException from a mask, are not caught here and leave the constructor.
            rootNode = objMapper.readTree(configurationSource.getInputStream());
            loadConfiguration(rootNode);
        } catch (IOException e) {
            Logger.error("读取JSON配置文件失败, [{}], 使用默认配置", e.getMessage());
        }

        // This check runs after loading, so it overrides any producerType from the file. Example:
        // producerType kafka with no kafka section, or with an empty one, leaves messageBrokerMap
        // empty and the producer type ends up as file.
        if (messageBrokerMap.size() < 1) {
            Logger.error("未找到Kafka配置信息，使用{}类型输出日志数据", "file");
            setProducerType("file");
        }
    }

    /**
     * Each key is applied only when present. Jackson's asInt gives 0 and asBoolean gives false for
     * text they cannot read, so "localBufferSize": "abc" sets 0 instead of keeping the default.
     */
    @SuppressWarnings("Duplicates")
    protected void loadConfiguration(final JsonNode rootNode){
        //全局性配置
        if (rootNode.has("traceEnabled")) {
            setTraceEnabled(rootNode.get("traceEnabled").asBoolean());
        }
        if (rootNode.has("logEnabled")) {
            setLogEnabled(rootNode.get("logEnabled").asBoolean());
        }
        if (rootNode.has("metricEnabled")) {
            setMetricEnabled(rootNode.get("metricEnabled").asBoolean());
        }
        if (rootNode.has("customTraceEnabled")) {
            setCustomTraceEnabled(rootNode.get("customTraceEnabled").asBoolean());
        }
        if (rootNode.has("localBufferSize")) {
            setLocalBufferSize(rootNode.get("localBufferSize").asInt());
        }
        if (rootNode.has("messageBatchSize")) {
            setMessageBatchSize(rootNode.get("messageBatchSize").asInt());
        }
        if (rootNode.has("debugLevel")) {
            setDebugLevel(rootNode.get("debugLevel").asText());
        }
        if (rootNode.has("selfMonitorEnabled")) {
            setSelfMonitorEnabled(rootNode.get("selfMonitorEnabled").asBoolean());
        }
        if (rootNode.has("ipConfigPrefix")) {
            setIpConfigPrefix(rootNode.get("ipConfigPrefix").asText());
        }
        if (rootNode.has("sysCode")) {
            setSysCode(rootNode.get("sysCode").asText());
        }
        if (rootNode.has("channel")) {
            setChannel(rootNode.get("channel").asText());
        }

        if (rootNode.has("paramMaxLength")) {
            setParamMaxLength(rootNode.get("paramMaxLength").asInt());
        }
        if (rootNode.has("useSecurityAuth")) {
            setUseSecurityAuth(rootNode.get("useSecurityAuth").asBoolean());
        }
        if (rootNode.has("userKeytabFile")) {
            setUserKeytabFile(rootNode.get("userKeytabFile").asText());
        }
        if (rootNode.has("userPrincipal")) {
            setUserPrincipal(rootNode.get("userPrincipal").asText());
        }
        if (rootNode.has("securityFileDir")) {
            setSecurityFileDir(rootNode.get("securityFileDir").asText());
        }
        if (rootNode.has("krbConfFile")) {
            setKrbConfFile(rootNode.get("krbConfFile").asText());
        }

        //过滤器配置
        if (rootNode.has("filters")) {
            JsonNode filtersNode = rootNode.get("filters");
            // A filters value that is not an array is ignored. Array items go through asText, so
            // the number 5 is added as the filter "5".
            if (filtersNode.isArray()) {
                for (JsonNode filterNode : filtersNode) {
                    addFilter(filterNode.asText());
                }
            }
        }

        if (rootNode.has("services")) {
            JsonNode servicesNode = rootNode.get("services");
            if (servicesNode.isArray()) {
                // Every services entry needs both group and values, because get returns null for a
                // missing key. An entry whose values is not an array is skipped.
                for (JsonNode groupServiceNode : servicesNode) {
                    String group = groupServiceNode.get("group").asText();
                    JsonNode valuesNode = groupServiceNode.get("values");
                    if (valuesNode.isArray()) {
                        List<String> valueList = new ArrayList<>();
                        for (JsonNode valueNode : valuesNode) {
                            valueList.add(valueNode.asText());
                        }
                        addServices(group, valueList);
                    }
                }
            }
        }

        //消息生产者配置
        if (rootNode.has("producerType")) {
            setProducerType(rootNode.get("producerType").asText());
        }
        if (rootNode.has("producerApi")) {
            setProducerApi(rootNode.get("producerApi").asText());
        }

        //消息配置
        if (rootNode.has("message")) {
            loadMessageConfiguration(rootNode.get("message"));
        }

        //Kafka配置
        if (rootNode.has("kafka")) {
            loadKafkaConfiguration(rootNode.get("kafka"));
        }

        //文件配置
        if (rootNode.has("file")) {
            loadFileConfiguration(rootNode.get("file"));
        }

        //时间同步配置
        if (rootNode.has("timeSyncEnabled")) {
            setTimeSyncEnabled(rootNode.get("timeSyncEnabled").asBoolean());
        }
        if (rootNode.has("ntpServer")) {
            setNtpServer(rootNode.get("ntpServer").asText());
        }

        //SQL参数收集开关
        if (rootNode.has("sqlParamCollectEnabled")) {
            setSqlParamCollectEnabled(rootNode.get("sqlParamCollectEnabled").asBoolean());
        }

        // Runs last so that it sees every security setting applied above: useSecurityAuth, the
        // keytab, the principal and the file paths.
        checkSecurityAuthConfig();
    }

    @SuppressWarnings("Duplicates")
    private void loadMessageConfiguration(final JsonNode messageNode) {
        //默认配置
        if (messageNode.has("default")) {
            JsonNode defaultNode = messageNode.get("default");
            if (defaultNode.has("topic")) {
                setMsgTopic(defaultNode.get("topic").asText());
            }
            if (defaultNode.has("bufferFullPolicy")) {
                setDefaultBufferFullPolicy(defaultNode.get("bufferFullPolicy").asText());
            }
            if (defaultNode.has("fetchMetaFieldImplClass")) {
                setFetchMetaFieldImplClass(defaultNode.get("fetchMetaFieldImplClass").asText());
            }
            if (defaultNode.has("envVariablesName")) {
                // envVariablesName must contain both center and cluster; a fresh map holding
                // exactly those two entries is given to the setter.
                Map<String, String> envVariablesNameMap = new HashMap<>();
                JsonNode envVariablesNameNode = defaultNode.get("envVariablesName");
                envVariablesNameMap.put("center", envVariablesNameNode.get("center").asText());
                envVariablesNameMap.put("cluster", envVariablesNameNode.get("cluster").asText());
                setEnvVariablesName(envVariablesNameMap);
            }

        }
        //跟踪数据配置
        if (messageNode.has("trace")) {
            JsonNode traceNode = messageNode.get("trace");
            if (traceNode.has("topic")) {
                setTraceTopic(traceNode.get("topic").asText());
            }
            if (traceNode.has("probeType")) {
                setProbeType(traceNode.get("probeType").asText());
            }
            if (traceNode.has("sampleRatio")) {
                // sampleRatio is read with asText, so 0.5 and "0.5" arrive as the same string
                // "0.5".
                setSampleRatio(traceNode.get("sampleRatio").asText());
            }
            if (traceNode.has("isEntrance")) {
                setEntrance(traceNode.get("isEntrance").asBoolean());
            }
            if (traceNode.has("bufferFullPolicy")) {
                setBufferFullPolicyOfTrace(traceNode.get("bufferFullPolicy").asText());
            }

            if (traceNode.has("partitioningByKey")) {
                setPartitioningByKey(traceNode.get("partitioningByKey").asBoolean());
            }
            if (traceNode.has("maskEnabled")) {
                setTraceMaskEnabled(traceNode.get("maskEnabled").asBoolean());
            }
            if (traceNode.has("mask")){
                JsonNode maskNode = traceNode.get("mask");
                // Trace masks are written straight into the inherited traceMaskPattern map rather
                // than through a setter.
                loadMaskConfiguration(maskNode, this.traceMaskPattern);
            }

        }
        //日志数据配置
        if (messageNode.has("log")) {
            JsonNode logNode = messageNode.get("log");
            if (logNode.has("topic")) {
                setLogTopic(logNode.get("topic").asText());
            }
            if (logNode.has("bufferFullPolicy")) {
                setBufferFullPolicyOfLog(logNode.get("bufferFullPolicy").asText());
            }
            if (logNode.has("maskEnabled")) {
                setLogMaskEnabled(logNode.get("maskEnabled").asBoolean());
            }
            if (logNode.has("mask")){
                JsonNode maskNode = logNode.get("mask");
                loadMaskConfiguration(maskNode, this.logMaskPattern);
            }
        }
        //指标数据配置
        if (messageNode.has("metric")) {
            JsonNode metricNode = messageNode.get("metric");
            if (metricNode.has("topic")) {
                setMetricTopic(metricNode.get("topic").asText());
            }
            if (metricNode.has("bufferFullPolicy")) {
                setBufferFullPolicyOfMetric(metricNode.get("bufferFullPolicy").asText());
            }
            if (metricNode.has("timeInterval")) {
                setTimeInterval(metricNode.get("timeInterval").asInt());
            }
            if (metricNode.has("thread")) {
                loadThreadMetricConfiguration(metricNode.get("thread"));
            }
            if (metricNode.has("dataSource")) {
                loadDataSourceMetricConfiguration(metricNode.get("dataSource"));
            }
        }
        //自定义数据配置
        if (messageNode.has("custom")) {
            JsonNode customMessageNodes = messageNode.get("custom");
            if (customMessageNodes.isArray()) {
                // The list is cleared only when custom is an array, so a value that is not an
                // array keeps the existing entries. Every element must carry name and topic.
                customMessageConf.clear();
                for (JsonNode customMessageNode : customMessageNodes) {
                    CustomMessage cm = new CustomMessage();
                    cm.setName(customMessageNode.get("name").asText());
                    cm.setTopic(customMessageNode.get("topic").asText());

                    if (customMessageNode.has("bufferFullPolicy")) {
                        cm.setBufferFullPolicy(customMessageNode.get("bufferFullPolicy").asText());
                    }
                    if (customMessageNode.has("maskEnabled")){
                        cm.setMaskEnabled(customMessageNode.get("maskEnabled").asBoolean());
                    }
                    if (customMessageNode.has("mask")){
                        JsonNode maskNode = customMessageNode.get("mask");
                        // These masks go into the map returned by the message's own
                        // getMaskPattern, kept apart from the trace and log masks.
                        loadMaskConfiguration(maskNode, cm.getMaskPattern());
                    }

                    // Entries are appended in document order, and two entries with the same name
                    // stay as separate elements.
                    customMessageConf.add(cm);
                }
            }
        }
    }

    /**
     * Replaces the contents of the target map with one entry per mask name, each holding its type
     * and compiled pattern; a mask value that is not an array leaves the map as it was. Every
     * element needs name, type and pattern keys. Elements with a blank value are dropped, and a
     * repeated name keeps the last one. Example: [{name: phone, type: t, pattern: "\\d{11}"},
     * {name: "", type: t, pattern: x}] leaves only phone.
     */
    private void loadMaskConfiguration(JsonNode maskNode, Map<String, Property<String, Pattern>> maskPatternMap) {
        if (maskNode.isArray()) {
            maskPatternMap.clear();
            for (JsonNode patternNode : maskNode) {
                String maskName = patternNode.get("name").asText();
                String maskType = patternNode.get("type").asText();
                String maskPattern = patternNode.get("pattern").asText();
                if (Strings.isNotBlank(maskName) &&
                        Strings.isNotBlank(maskType) &&
                        Strings.isNotBlank(maskPattern)) {
                    maskPatternMap.put(maskName, new Property<>(maskType, Pattern.compile(maskPattern)));
                }
            }
        }
    }

    /**
     * When dumpThreshold is present, enabled is read again with path, which yields false for a
     * missing key. So {"dumpThreshold": "80"} turns thread gathering off, while {"enabled": true,
     * "dumpThreshold": "80"} keeps it on.
     */
    private void loadThreadMetricConfiguration(final JsonNode threadNode) {
        if (threadNode.has("enabled")) {
            setThreadGatheringEnabled(threadNode.get("enabled").asBoolean());
        }
        if (threadNode.has("dumpThreshold")){
            setThreadGatheringEnabled(threadNode.path("enabled").asBoolean());
            setThreadDumpThreshold(threadNode.get("dumpThreshold").asText());
        }

        if (threadNode.has("category")) {
            JsonNode threadCatNodes = threadNode.get("category");
            if (threadCatNodes.isArray()) {
                for (JsonNode threadCatNode : threadCatNodes) {
                    // Categories without a name are skipped. Those with a name must also have
                    // pattern, and they are put into the existing map, so a repeated name keeps
                    // the last pattern.
                    if (threadCatNode.has("name")) {
                        String threadName = threadCatNode.get("name").asText();
                        String threadPattern = threadCatNode.get("pattern").asText();
                        this.threadGatheringCategory.put(threadName, threadPattern);
                    }
                }
            }
        }
    }

    private void loadDataSourceMetricConfiguration(final JsonNode dataSourceNode) {
        if (dataSourceNode.has("enabled")) {
            setDataSourceGatheringEnabled(dataSourceNode.get("enabled").asBoolean());
        }
        if (dataSourceNode.has("type")) {
            setDataSourceGatheringType(dataSourceNode.get("type").asText());
        }
    }

    /**
     * Builds one Properties per broker name, each resolving missing keys through a chain of
     * defaults. trace, log and metric fall back to default; any other name falls back to custom,
     * which in turn falls back to default. Example: default {bootstrap.servers: h1, acks: 1},
     * custom {acks: all}, orders {linger.ms: 5} gives orders linger.ms 5, acks all and
     * bootstrap.servers h1. Inherited keys show up through getProperty and stringPropertyNames,
     * but not through get or entrySet.
     */
    @SuppressWarnings({"unchecked", "Duplicates"})
    private void loadKafkaConfiguration(final JsonNode kafkaNode) {
        Properties defaultProps = new Properties();
        if (kafkaNode.has("default")) {
            // Values are flattened with asText: numbers and booleans become their text, and nested
            // objects or arrays become empty strings.
            for (Iterator<Map.Entry<String, JsonNode>> itr = kafkaNode.get("default").fields(); itr.hasNext(); ) {
                Map.Entry<String, JsonNode> field = itr.next();
                defaultProps.setProperty(field.getKey(), field.getValue().asText());
            }
            // default is registered only when its section exists; otherwise defaultProps is left
            // as an empty base that is not in the map.
            messageBrokerMap.put("default", defaultProps);
        }

        // customProps exists even without a custom section, as an empty layer over defaultProps,
        // so extra brokers still inherit the default keys.
        Properties customProps = new Properties(defaultProps);
        if (kafkaNode.has("custom")) {
            for (Iterator<Map.Entry<String, JsonNode>> itr = kafkaNode.get("custom").fields(); itr.hasNext(); ) {
                Map.Entry<String, JsonNode> field = itr.next();
                customProps.setProperty(field.getKey(), field.getValue().asText());
            }
            messageBrokerMap.put("custom", customProps);
        }

        for (Iterator<Map.Entry<String, JsonNode>> nodeIter = kafkaNode.fields(); nodeIter.hasNext(); ) {

            Map.Entry<String, JsonNode> nodeEntry = nodeIter.next();

            String brokerName = nodeEntry.getKey();
            JsonNode brokerNode = nodeEntry.getValue();

            if (Strings.equals(brokerName, "trace")) {
                // trace, log and metric each get a fresh layer over defaultProps, so keys set for
                // one broker do not leak into another.
                Properties props = new Properties(defaultProps);
                for (Iterator<Map.Entry<String, JsonNode>> itr = brokerNode.fields(); itr.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = itr.next();
                    props.setProperty(field.getKey(), field.getValue().asText());
                }
                messageBrokerMap.put("trace", props);
            } else if (Strings.equals(brokerName, "log")) {
                Properties props = new Properties(defaultProps);
                for (Iterator<Map.Entry<String, JsonNode>> itr = brokerNode.fields(); itr.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = itr.next();
                    props.setProperty(field.getKey(), field.getValue().asText());
                }
                messageBrokerMap.put("log", props);
            } else if (Strings.equals(brokerName, "metric")) {
                Properties props = new Properties(defaultProps);
                for (Iterator<Map.Entry<String, JsonNode>> itr = brokerNode.fields(); itr.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = itr.next();
                    props.setProperty(field.getKey(), field.getValue().asText());
                }
                messageBrokerMap.put("metric", props);
            //default + custom + custom1
            } else if (!Strings.equals(brokerName, "default") && !Strings.equals(brokerName, "custom")){
                Properties props = new Properties(customProps);
                for (Iterator<Map.Entry<String, JsonNode>> itr = brokerNode.fields(); itr.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = itr.next();
                    props.setProperty(field.getKey(), field.getValue().asText());
                }
                messageBrokerMap.put(brokerName, props);
            }

        }
    }

    @SuppressWarnings("unchecked")
    private void loadKafkaConfigurationBak(final JsonNode kafkaNode) {
        Properties defaultProps = new Properties();
        if (kafkaNode.has("default")) {
            for (Iterator<Map.Entry<String, JsonNode>> itr = kafkaNode.get("default").fields(); itr.hasNext(); ) {
                Map.Entry<String, JsonNode> field = itr.next();
                defaultProps.setProperty(field.getKey(), field.getValue().asText());
            }
            messageBrokerMap.put("default", defaultProps);
        }
        if (kafkaNode.has("trace")) {
            Properties props = new Properties(defaultProps);
            for (Iterator<Map.Entry<String, JsonNode>> itr = kafkaNode.get("trace").fields(); itr.hasNext(); ) {
                Map.Entry<String, JsonNode> field = itr.next();
                props.setProperty(field.getKey(), field.getValue().asText());
            }
            messageBrokerMap.put("trace", props);
        }
        if (kafkaNode.has("log")) {
            Properties props = new Properties(defaultProps);
            for (Iterator<Map.Entry<String, JsonNode>> itr = kafkaNode.get("log").fields(); itr.hasNext(); ) {
                Map.Entry<String, JsonNode> field = itr.next();
                props.setProperty(field.getKey(), field.getValue().asText());
            }
            messageBrokerMap.put("log", props);
        }
        if (kafkaNode.has("metric")) {
            Properties props = new Properties(defaultProps);
            for (Iterator<Map.Entry<String, JsonNode>> itr = kafkaNode.get("metric").fields(); itr.hasNext(); ) {
                Map.Entry<String, JsonNode> field = itr.next();
                props.setProperty(field.getKey(), field.getValue().asText());
            }
            messageBrokerMap.put("metric", props);
        }
    }

    /**
     * Copies whichever file-output settings appear under file. bufferSize and maxHistory use
     * asInt, so text that is not a number becomes 0.
     */
    private void loadFileConfiguration(final JsonNode fileNode) {
        if (fileNode.has("dataDir")) {
            setDataDir(fileNode.get("dataDir").asText());
        }
        if (fileNode.has("bufferedIO")) {
            setBufferedIO(fileNode.get("bufferedIO").asBoolean());
        }
        if (fileNode.has("bufferSize")) {
            setBufferSize(fileNode.get("bufferSize").asInt());
        }
        if (fileNode.has("maxHistory")) {
            setMaxHistory(fileNode.get("maxHistory").asInt());
        }
        if (fileNode.has("fileNamePattern")) {
            setFileNamePattern(fileNode.get("fileNamePattern").asText());
        }
    }
}
