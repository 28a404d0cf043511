package com.elverel.sfdc.monitoring.cloud.metric;

import java.util.List;
import java.util.Map;

/**
 * Argus Metric class
 * It has the following fields, which have been representative
 * of both time series and other metrics
 * 1. Service => grouping of infra such as cluster or ec2 instance. e.g. "SM_Health"
 * 2. Subservice => product reporting metrics, e.g. VizQL
 * 3. tags => additional metadata related to application
 * 4. metricName => list of fields to uniquely identify a metric related to type of data 
 * 5. metricValue => a numeric value, representing data point to be recorded.
 * 6. Scope => instance which reports metric. It could be cluster or host.
 */

public class ArgusMetric {

    protected final String  service;
    protected final String  subservice;
    protected final int     version;
    protected final Map<String, String> tags;
    protected final List<String> metricName;
    protected final List<String> scope;
    protected final long timestamp;
    private final double metricValue;

    /**
     * Fields are copied by reference from the builder, so tags, metricName and scope share the
     * caller's collections; changes made to those maps or lists after build show through this
     * metric.
     */
    protected ArgusMetric(ArgusMetricBuilder builder) {
        this.service = builder.service;
        this.subservice = builder.subservice;
        this.version = builder.version;
        this.tags = builder.tags;
        this.metricName = builder.metricName;
        this.scope = builder.scopes;
        this.metricValue = builder.metricValue;
        this.timestamp = builder.timestamp;
    }

    public String getService() {
        return service;
    }

    public String getSubservice() {
        return subservice;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public List<String> getScope() {
        return scope;
    }

    public List<String> getMetricName() {
        return metricName;
    }

    public double getMetricValue() {
        return metricValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static class ArgusMetricBuilder {

        private String  service;
        private String  subservice;
        /**
         * Version defaults to 1 when the caller never sets it; it is stored on the metric but no
         * getter exposes it.
         */
        private int     version = 1;
        private Map<String, String> tags;
        private List<String> metricName;
        private List<String> scopes;
        private double metricValue;
        private long timestamp;

        public ArgusMetricBuilder service(String service) {
            this.service = service;
            return this;
        }

        public ArgusMetricBuilder subservice(String subservice) {
            this.subservice = subservice;
            return this;
        }

        public ArgusMetricBuilder version(int version) {
            this.version = version;
            return this;
        }

        public ArgusMetricBuilder tags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }
        
        public ArgusMetricBuilder metricName(List<String> metricName) {
            this.metricName = metricName;
            return this;
        }
        
        public ArgusMetricBuilder scopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public ArgusMetricBuilder metricValue(double metricValue) {
            this.metricValue = metricValue;
            return this;
        }
        
        /**
         * Integer and Long are unboxed and widened to double; any other Number is cast to Double,
         * so a Float, Short or BigDecimal throws ClassCastException and a null throws
         * NullPointerException.
         */
        public ArgusMetricBuilder metricValue(Number value) {
        	//special case to deal with different types of values
        	if (value instanceof Integer) {
        		this.metricValue = ((Integer) value).intValue();
        	} else if (value instanceof Long) {
        		// Long values above 2^53 lose precision when widened to double, e.g.
        		// 9007199254740993 is stored as 9007199254740992.
        		this.metricValue = ((Long) value).longValue();
        	} else {
        		this.metricValue = (Double) value;
        	}
            return this;
        }

        public ArgusMetricBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }
        
        public ArgusMetric build() {
            // A blank or whitespace-only subservice is normalised to null, so the built metric
            // never carries an empty subservice string.
            if (this.subservice == null || this.subservice.trim().isEmpty()) {
                this.subservice = null;
            }
            return new ArgusMetric(this);
        }
    }
}
