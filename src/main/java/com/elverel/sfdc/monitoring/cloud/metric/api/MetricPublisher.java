/*
 * Contract with a single publish call that starts sending metrics.
 */
package com.elverel.sfdc.monitoring.cloud.metric.api;

public interface MetricPublisher {
    public void publish();
}
