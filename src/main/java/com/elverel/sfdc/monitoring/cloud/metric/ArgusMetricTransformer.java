/*
 * Turns one map of JMX attribute names to values into a list of ArgusMetric objects, with one
 * metric for each attribute whose name passes the allow-lists and whose value parses as a number.
 * transform walks the attributes once and sorts each one into a numeric metric, a domain or custom
 * tag, or the ObjectName. The ObjectName's key=value fields build a dotted metric-name prefix, and
 * its leading part selects a type tag. Each metric then gets the service, subservice and scopes
 * from the JMXPublisherConfiguration singleton, a minute-aligned timestamp and the same tags map.
 * The allow-list checks combine fixed name sets, a name-prefix rule and the custom-metric
 * configuration singleton.
 */
package com.elverel.sfdc.monitoring.cloud.metric;

import com.elverel.sfdc.monitoring.cloud.common.JMXPublisherConfiguration;
import com.elverel.sfdc.monitoring.cloud.common.JMXPublisherVariable;
import com.elverel.sfdc.monitoring.cloud.metric.api.MetricTransformer;
import com.elverel.toc.jmx.model.CustomArgusMetricsCollectionConfigurationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Transformer Interface, implements transform method to convert raw metric data to Argus metrics 
 */
public class ArgusMetricTransformer implements MetricTransformer {

    private static final Logger logger = LoggerFactory.getLogger(ArgusMetricTransformer.class.getName());
    /**
     * The configuration singleton is fetched once per transformer instance and supplies the tags,
     * service names and scopes on every transform call.
     */
    private final JMXPublisherConfiguration jmxPublisherConfiguration = JMXPublisherConfiguration.getInstance();

    /*
    *   The method to transforms metric from attributes map to ArgusMetric objects
    *   @param: attributes : a map containing metric attributes
    *   @returns: List of Argus Metrics 
    */
     @Override
    public List<ArgusMetric> transform (Map<String, Object> attributes) {
        List<ArgusMetric> argusMetrics = new ArrayList<>();
        // Holds only attributes that passed both isAllowedMetricName and isNumeric; each entry
        // becomes exactly one ArgusMetric.
        Map<String, Double> metricsMap = new HashMap<>();
        // Collects only the ObjectName fields named 00 to 04 or name, which getMetricPrefix later
        // joins in a fixed order.
        Map<String, String> ObjectNameFields = new HashMap<>();

        // Tags are put directly into the map returned by the configuration, and that same map
        // object is passed to every metric built below, because ArgusMetric stores it without
        // copying.
        Map<String, String> metricsTags = jmxPublisherConfiguration.getTags();
        
        if (attributes == null || attributes.size() == 0)
            return argusMetrics;
        //normalize timestamp by bucketing in min granularity
        long timestamp = ( System.currentTimeMillis() / 60000 ) * 60000;
        
        //Loop over attr keys to validate metric name and put key/value appropriately
        //in metric map and tags map
        for (String key : attributes.keySet()) {
            // A null attribute value becomes the text "null", which isNumeric rejects, so such a
            // key can still be handled as a tag.
            String val = String.valueOf(attributes.get(key));
            //use metrics key value pair for numeric metrics only
            if (isAllowedMetricName(key) && isNumeric(val)) {
                // Checked before the DOMAIN, ObjectName and custom-tag branches, so a key that is
                // both an allowed metric name and numeric is never used as a tag.
                metricsMap.put(key, Double.parseDouble(val));
            } else if (key.toUpperCase().equals("DOMAIN")) {
                // The key is matched case-insensitively, for example "Domain" or "DOMAIN", but the
                // tag is always stored under the lower-case key "domain".
                metricsTags.put("domain", val);
            } else if (key.equals("ObjectName")) {
                //Object Name follows this convention => com.elverel...,key=value,key2=value2..
                // where key i.e, 00 . . 04, names can be used to form a prefix on metric name
                String[] splitObj = val.split(",", 2);
                // An ObjectName without a comma produces neither prefix fields nor a type tag. For
                // "com.elverel.instrumentation.gauges:type=gauges,00=a,name=b", part 0 is the
                // domain-and-type text and part 1 is "00=a,name=b".
                if (splitObj.length == 2) {
                    String[] objNameFields = splitObj[1].split(",");
                    for (String field : objNameFields) {
                        String[] keyValuePair = field.split("=");
                        String oKey = keyValuePair[0];
                        // A field without "=" gets an empty value. For "a=b=c", only "b" is kept
                        // because the split gives three pieces and only index 1 is read.
                        String oValue = keyValuePair.length > 1 ? keyValuePair[1] : "";
                        if (genericObjectNameFields.contains(oKey)) {
                            ObjectNameFields.put(oKey, oValue);
                        }
                    }
                    // The type tag is looked up by the whole domain-and-type text before the first
                    // comma, e.g. "com.elverel.instrumentation.gauges:type=gauges" gives
                    // the service name followed by "_Gauge".
                    if (objectNameTypeMap.containsKey(splitObj[0])) {
                        // For the gauges domain with service name "X", the type tag becomes
                        // "X_Gauge". An unknown domain leaves any existing "type" tag unchanged.
                        metricsTags.put("type", jmxPublisherConfiguration.getStringValue(JMXPublisherVariable.SFDC_SERVICE_NAME) + objectNameTypeMap.get(splitObj[0]));
                    }
               }
            } else if (isAllowedCustomJMXMetricTags(key)) {
                // Custom tag keys are only considered after the metric, DOMAIN and ObjectName
                // checks have failed for that key.
                metricsTags.put(key, val);
            }
        }

        // Returns an empty string when no prefix fields were collected, and the ternary below then
        // leaves the metric name bare. For example, 00=a and name=b turn "Count" into "a.b.Count".
        String prefix = getMetricPrefix(ObjectNameFields);

        //Build metrics out of each key value metric pair
        for (Map.Entry<String, Double> metricsEntry : metricsMap.entrySet()) {
            //create metrics specific to each key value pair
            //update metric name with prefix if any
            String metricName = (prefix != null && prefix.length() > 0) ? prefix + "." + metricsEntry.getKey() : metricsEntry.getKey();
            // The service is the configured prefix followed by the service name. build() turns a
            // blank or whitespace-only subservice into null.
            ArgusMetric.ArgusMetricBuilder funnelMetricBuilder = new ArgusMetric.ArgusMetricBuilder()
                    .service(jmxPublisherConfiguration.getStringValue(JMXPublisherVariable.SFDC_SERVICE_NAME_PREFIX).concat(jmxPublisherConfiguration.getStringValue(JMXPublisherVariable.SFDC_SERVICE_NAME)))
                    .subservice(jmxPublisherConfiguration.getStringValue(JMXPublisherVariable.SFDC_SUBSERVICE_NAME))
                    .scopes(jmxPublisherConfiguration.getScopes())
                    .timestamp(timestamp)
                    .metricName(Collections.singletonList(metricName))
                    .metricValue(metricsEntry.getValue())
                    .tags(metricsTags);
            ArgusMetric argusMetric = funnelMetricBuilder.build();
            argusMetrics.add(argusMetric);
        }   
        // The result order follows the iteration order of the HashMap, not the order of the input
        // attributes.
        return argusMetrics;
    }

    /**
     * These names are matched exactly and case-sensitively. "Count" also appears in the histogram,
     * meter and other sets, which has no effect because isAllowedMetricName ORs all the checks.
     */
    private static final Set<String> instrumentedMethodMetricsList = 
        new HashSet<>(Arrays.asList("Duration50thPercentile",
                                    "Duration75thPercentile",
                                    "Duration95thPercentile",
                                    "Duration98thPercentile",
                                    "Duration99thPercentile",
                                    "DurationMax",
                                    "DurationMean",
                                    "DurationMin",
                                    "DurationStdDev",
                                    "ExceptionCount",
                                    "ExceptionFifteenMinuteRate",
                                    "ExceptionFiveMinuteRate",
                                    "ExceptionMeanRate",
                                    "ExceptionOneMinuteRate",
                                    "InvocationInProgressCount",
                                    "InvocationCount",
                                    "InvocationFifteenMinuteRate",
                                    "InvocationFiveMinuteRate",
                                    "InvocationMeanRate",
                                    "InvocationOneMinuteRate",
                                    "SuccessRatioFifteenMinute",
                                    "SuccessRatioFiveMinute",
                                    "SuccessRatioOneMinute",
                                    "InstrumentedName",
                                    "InvocationCountInOneMinute",
                                    "ExceptionCountInOneMinute"));

    private static final Set<String> histogramMetricsList = 
        new HashSet<>(Arrays.asList("50thPercentile",
                                    "75thPercentile",
                                    "95thPercentile",
                                    "98thPercentile",
                                    "99thPercentile",
                                    "999thPercentile",
                                    "Count",
                                    "SnapshotSize",
                                    "Mean",
                                    "Max",
                                    "StdDev",
                                    "Min"));
    
    private static final Set<String> meterMetricsList = 
        new HashSet<>(Arrays.asList("FiveMinuteRate",
                                    "MeanRate",
                                    "OneMinuteRate",
                                    "FifteenMinuteRate",
                                    "99thPercentile",
                                    "999thPercentile",
                                    "Count",
                                    "SnapshotSize",
                                    "Mean",
                                    "Max",
                                    "StdDev",
                                    "Min"));

    private static final Set<String> otherMetricsList = 
        new HashSet<>(Arrays.asList("Number", "Value", "Count"));

    //used for getting metrics naming conventions
    private static final Set<String> genericObjectNameFields = 
        new HashSet<>(Arrays.asList("00","01","02","03","04", "name"));

    /**
     * The keys are the full text before the first comma of an ObjectName, including the type or
     * name part. Both health domains map to the same "_CppHealth" suffix.
     */
    private static final Map <String, String> objectNameTypeMap = new HashMap<String, String>() {{
        put("com.elverel.instrumentation:type=methods", "_InstrumentedMethod");
        put("com.elverel.instrumentation.counters:type=counters", "_Counter");
        put("com.elverel.instrumentation.gauges:type=gauges", "_Gauge");
        put("com.elverel.instrumentation.meters:type=meters", "_Meter");  
        put("com.elverel.instrumentation.histograms:type=histograms", "_Histogram");    
        put("tableau.health.jmx:name=vizqlservice", "_CppHealth");
        put("tableau.health.jmx:name=dataserver", "_CppHealth");
    }};

    // check if metric is in instrumentation method metrics list
    public boolean isAllowedInstrumentationMethodMetricName(String metricName) {
        return instrumentedMethodMetricsList.contains(metricName);
    }

    // check if metric is in histogram metrics list
    public boolean isAllowedHistogramMetricName(String metricName) {
        return histogramMetricsList.contains(metricName);
    }
    
    // check if metric is in meter metrics list
    public boolean isAllowedMeterMetricName(String metricName) {
        return meterMetricsList.contains(metricName);
    }

    // check if metric is in other metrics list
    public boolean isAllowedOtherMetricName(String metricName) {
        return otherMetricsList.contains(metricName);
    }

    //for metrics emitted via health cpp jmx
    public boolean isAllowedHealthJMXMetricName(String metricName) {
        // This is a prefix match, so any name starting with "PerformanceMetric", such as
        // "PerformanceMetricLatency", is allowed.
        return metricName.startsWith("PerformanceMetric");
    }
    
    //for custom metrics emitted via jmx
    public boolean isAllowedCustomJMXMetricName(String metricName) {
        // Returns false when either the configuration singleton or its inverted index is null.
        // Only the index keys are used, never its values.
        if (CustomArgusMetricsCollectionConfigurationModel.getInstance() != null &&
            CustomArgusMetricsCollectionConfigurationModel.getInstance().getCustomMetricsInvertedIndex() != null) {
            return CustomArgusMetricsCollectionConfigurationModel.getInstance().getCustomMetricsInvertedIndex().containsKey(metricName);
        }
        return false;
    }
    //for custom metrics emitted via jmx
    public boolean isAllowedCustomJMXMetricTags(String tagKey) {
        // Returns false when the singleton or its tag collection is null, so custom tags are
        // silently dropped until that configuration is set.
        if (CustomArgusMetricsCollectionConfigurationModel.getInstance() != null &&
            CustomArgusMetricsCollectionConfigurationModel.getInstance().getCustomMetricsTags() != null) {
             return CustomArgusMetricsCollectionConfigurationModel.getInstance().getCustomMetricsTags().contains(tagKey);
        }
        return false;
    }
    
    //check if the metric name is allowed to be published
    public boolean isAllowedMetricName(String metricName) {
        // The checks short-circuit left to right, so the custom-metric configuration is only
        // consulted for names that miss the fixed sets and the "PerformanceMetric" prefix.
        return  isAllowedInstrumentationMethodMetricName(metricName) ||
            isAllowedHistogramMetricName(metricName) ||
            isAllowedMeterMetricName(metricName) || 
            isAllowedHealthJMXMetricName(metricName) ||
            isAllowedCustomJMXMetricName(metricName) ||
            isAllowedOtherMetricName(metricName);
    }

    //put prefix to metric name
    private String getMetricPrefix(Map<String, String> ObjectNameFields) {
        // The parts are always joined in the order 00, 01, 02, 03, 04, name, whatever their order
        // in the ObjectName. For example, "01=x,00=y" gives "y.x".
        StringBuilder sb = new StringBuilder();
        if (ObjectNameFields.containsKey("00"))
            buildMetricPrefix(sb, ObjectNameFields.get("00"));
        if (ObjectNameFields.containsKey("01"))
            buildMetricPrefix(sb, ObjectNameFields.get("01"));
        if (ObjectNameFields.containsKey("02"))
            buildMetricPrefix(sb, ObjectNameFields.get("02"));
        if (ObjectNameFields.containsKey("03"))
            buildMetricPrefix(sb, ObjectNameFields.get("03"));
        if (ObjectNameFields.containsKey("04"))
            buildMetricPrefix(sb, ObjectNameFields.get("04"));
        if (ObjectNameFields.containsKey("name"))
            buildMetricPrefix(sb, ObjectNameFields.get("name"));
        return sb.toString();
    }

    //building a prefix string
    private void buildMetricPrefix(StringBuilder sb, String prefix) {
        // A dot is added only when earlier text exists. So 00="" followed by name="b" gives "b",
        // while 00="a", 01="" and name="b" gives "a..b".
        if (sb.length() != 0) {
            sb.append(".");
        }
        sb.append(prefix);
    }

    // check if metric value is numeric
    private boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }

        try {
            // Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and
            // surrounding whitespace, so these count as numeric and are parsed again the same way
            // in transform.
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

}
