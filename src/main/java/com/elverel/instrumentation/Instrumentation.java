/*
 * Static entry points record named histograms, gauges, meters and counters in one process-wide
 * registry owned by a singleton. Building the singleton starts a JMX reporter over that registry,
 * so each metric becomes visible over JMX once its name is first used. Registry lookups create a
 * metric on first use and return the same instance for that name afterwards.
 */
package com.elverel.instrumentation;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

import java.util.concurrent.TimeUnit;

public final class Instrumentation {

    private static final Instrumentation SINGLETON = new Instrumentation();
    private final MetricRegistry m_metricRegistry = new MetricRegistry();

    private Instrumentation() {
        final JmxReporter jmxReporter = JmxReporter.forRegistry(m_metricRegistry)
        		.convertDurationsTo(TimeUnit.SECONDS)
        		.createsObjectNamesWith((type, domain, name) -> InstrumentationUtil.getMBeanName(InstrumentationUtil.subdomain(type),type,name))
        					   .build();
        jmxReporter.start();
    }

    public static void sample(String name, long value) {
        Histogram histogram = SINGLETON.m_metricRegistry.histogram(name);
        histogram.update(value);
    }

    public static void gauge(String name, double value) {
        @SuppressWarnings("rawtypes")
		SimpleGauge sg = SINGLETON.m_metricRegistry.gauge(name, () -> new SimpleGauge<>());
        sg.setValue(value);
    }

    public static void meter(String name) {
        Meter meter = SINGLETON.m_metricRegistry.meter(name);
        meter.mark();
    }

    public static void meter(String name, long events) {
        Meter meter = SINGLETON.m_metricRegistry.meter(name);
        meter.mark(events);
    }

    public static void counter(String name) {
        Counter counter = SINGLETON.m_metricRegistry.counter(name);
        counter.inc();
    }

    public static void counter(String name, long adjustment) {
        Counter counter = SINGLETON.m_metricRegistry.counter(name);
        counter.inc(adjustment);
    }
}
