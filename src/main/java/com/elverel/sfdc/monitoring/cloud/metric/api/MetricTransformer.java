package com.elverel.sfdc.monitoring.cloud.metric.api;

import com.elverel.sfdc.monitoring.cloud.metric.ArgusMetric;

import java.util.List;
import java.util.Map;

/**
 * Turns one bean's attribute map into metrics; an empty list means nothing is queued for that
 * bean.
 */
public interface MetricTransformer {

    /**
     * Transform the given map of bean attributes into metrics.
     */
    public List<ArgusMetric> transform(final Map<String, Object> beanAttributeInfo);

}
