/*
 * Records samples, gauges, meters and counters through Instrumentation's static methods. It then
 * reads them back as attributes from the platform MBean server, where each type has its own
 * domain. A dotted name such as test.latency becomes the keys 00=test,name=latency.
 */
package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class InstrumentationTest {
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

    private static Object attribute(final String name, final String attribute) throws Exception {
        return SERVER.getAttribute(new ObjectName(name), attribute);
    }

    @Test
    void metricsAppearAsMBeansInTheirDomains() throws Exception {
        Instrumentation.sample("test.latency", 10);
        Instrumentation.sample("test.latency", 30);
        Instrumentation.gauge("test.threads", 4);
        Instrumentation.gauge("test.threads", 6.5);
        Instrumentation.meter("test.requests");
        Instrumentation.meter("test.requests", 4);
        Instrumentation.counter("test.jobs");
        Instrumentation.counter("test.jobs", -3);

        // The two samples 10 and 30 give Count 2, Max 30 and Mean (10 + 30) / 2 = 20.0.
        final String histogram = "com.elverel.instrumentation.histograms:type=histograms,00=test,name=latency";
        assertEquals(2L, attribute(histogram, "Count"));
        assertEquals(30L, attribute(histogram, "Max"));
        assertEquals(20.0, attribute(histogram, "Mean"));
        // A gauge keeps only the last value set: 6.5, not 4.
        assertEquals(6.5, attribute("com.elverel.instrumentation.gauges:type=gauges,00=test,name=threads", "Value"));
        // meter() adds one and meter(n) adds n, so 1 + 4 = 5. For the counter, 1 − 3 = −2.
        assertEquals(5L, attribute("com.elverel.instrumentation.meters:type=meters,00=test,name=requests", "Count"));
        assertEquals(-2L, attribute("com.elverel.instrumentation.counters:type=counters,00=test,name=jobs", "Count"));
    }
}
