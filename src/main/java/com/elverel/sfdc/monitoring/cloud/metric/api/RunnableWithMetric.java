/*
 * Runnable that can also report numbers into a caller-supplied list; the default adds none.
 */
package com.elverel.sfdc.monitoring.cloud.metric.api;

import java.util.List;

public interface RunnableWithMetric extends Runnable {
    default void getMetrics(List<Long> metrics) {
    }
}
