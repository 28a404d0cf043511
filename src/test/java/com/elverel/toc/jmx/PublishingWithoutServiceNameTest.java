/*
 * With publishing enabled and an endpoint set but no sfdc.service.name, no publisher instance is
 * created. Instrumented methods still run and are counted, and nothing reaches the endpoint.
 */
package com.elverel.toc.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elverel.instrumentation.Instrumented;
import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.sfdc.monitoring.cloud.publisher.FunnelJMXPublisher;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;

class PublishingWithoutServiceNameTest {

  @Instrumented("quiet.work")
  int work() {
    return 7;
  }

  @Test
  void nothingIsPublishedAndMethodsStillWork() throws Exception {
    try (MockWebServer endpoint = new MockWebServer()) {
      System.setProperty("send.jmx.to.funnel.enabled", "true");
      System.setProperty("tableau.instrumentation.to.sfdc.metrics.endpoint", endpoint.url("/metrics").toString());

      assertEquals(7, work());
      // A null instance also makes startJMXCollection return without scheduling any collection.
      assertNull(FunnelJMXPublisher.getInstance());
      assertEquals(1, InstrumentationUtil.getMethodMBean("quiet.work").getInvocationCount());
      // No publisher exists, so the mock endpoint never receives a request.
      assertEquals(0, endpoint.getRequestCount());
    }
  }
}
