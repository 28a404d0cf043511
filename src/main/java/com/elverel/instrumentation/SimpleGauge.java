package com.elverel.instrumentation;

import com.codahale.metrics.DefaultSettableGauge;

/**
 * The settable gauge that {@link Instrumentation#gauge(String, double)} registers and sets.
 */
public class SimpleGauge<T> extends DefaultSettableGauge<T> {
}
