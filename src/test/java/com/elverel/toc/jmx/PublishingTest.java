/*
 * Runs JMXClient.collect against a MockWebServer set up through system properties in configure().
 * The MBeans involved are one instrumented method, one histogram, one custom-domain MBean and a
 * health MBean that cannot be read. Exactly three POSTs of JSON metric arrays must arrive. The
 * test checks the service name, scope and tags, the per-minute counter flush and the custom
 * attribute selection, then shuts the publisher down while interrupted. A second test checks the
 * retry limit of HttpClientUtil's client.
 */
package com.elverel.toc.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.Instrumented;
import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.sfdc.monitoring.cloud.common.HttpClientUtil;
import com.elverel.sfdc.monitoring.cloud.publisher.FunnelJMXPublisher;
import com.elverel.sfdc.monitoring.cloud.publisher.MetricPublisherWorker;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PublishingTest {
  private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
  /**
   * Shared by both tests; it is started once in configure and stopped in stop.
   */
  private static final MockWebServer endpoint = new MockWebServer();

  /**
   * StandardMBean exposes each getter as an attribute: QueueDepth, Other and Region.
   */
  public interface QueueMBean {
    int getQueueDepth();

    int getOther();

    String getRegion();
  }

  /** A health MBean whose attributes cannot be read. */
  static class BrokenMBean implements DynamicMBean {
    /**
     * Because getAttributes throws, read fails for this MBean and collect skips it. That is why
     * three POSTs are expected rather than four.
     */
    public Object getAttribute(String attribute) {
      throw new IllegalStateException("down");
    }

    public AttributeList getAttributes(String[] attributes) {
      throw new IllegalStateException("down");
    }

    public void setAttribute(Attribute attribute) {
    }

    public AttributeList setAttributes(AttributeList attributes) {
      return attributes;
    }

    public Object invoke(String action, Object[] params, String[] signature) {
      return null;
    }

    /**
     * Advertises one readable attribute so that read goes on to the throwing getAttributes.
     */
    public MBeanInfo getMBeanInfo() {
      return new MBeanInfo(getClass().getName(), "", new MBeanAttributeInfo[] {
          new MBeanAttributeInfo("PerformanceMetricLoad", "int", "", true, false, false)}, null, null, null);
    }
  }

  @Instrumented("orders.place")
  void place() {
  }

  @BeforeAll
  static void configure() throws Exception {
    endpoint.start();
    Path custom = Files.createTempFile("custom-metrics", ".json");
    // Custom domain com.acme.custom publishes QueueDepth and reads Region as a tag key.
    Files.writeString(custom, "[{\"domainName\":\"com.acme.custom\",\"customMetrics\":[\"QueueDepth\"],\"additionalTagKeys\":[\"Region\"]}]");
    System.setProperty("send.jmx.to.funnel.enabled", "true");
    System.setProperty("sfdc.service.name", "orders");
    System.setProperty("tableau.instrumentation.to.sfdc.metrics.endpoint", endpoint.url("/metrics").toString());
    System.setProperty("service_instance", "instance-7");
    System.setProperty("sfdc.scope1", "cluster-a");
    System.setProperty("instrumentation.custom.argus.metrics.collection.config.path", custom.toString());
  }

  @AfterAll
  static void stop() throws Exception {
    endpoint.shutdown();
  }

  @Test
  void collectionPostsMetricsAndFlushesCounters() throws Exception {
    place();
    place();
    Instrumentation.sample("orders.latency", 5);
    SERVER.registerMBean(new StandardMBean(new QueueMBean() {
      public int getQueueDepth() {
        return 42;
      }

      public int getOther() {
        return 1;
      }

      public String getRegion() {
        return "eu-west";
      }
    }, QueueMBean.class), new ObjectName("com.acme.custom:type=Queue,name=main"));
    SERVER.registerMBean(new BrokenMBean(), new ObjectName("tableau.health.jmx:name=dataserver"));

    // One queued response for each expected POST.
    for (int i = 0; i < 3; i++) {
      endpoint.enqueue(new MockResponse());
    }
    // Called directly rather than waiting a minute for the scheduler.
    JMXClient.collect();

    Map<String, JsonNode> metrics = new HashMap<>();
    for (int i = 0; i < 3; i++) {
      RecordedRequest request = endpoint.takeRequest(10, TimeUnit.SECONDS);
      assertNotNull(request, "one POST for each of the method, histogram and custom MBeans");
      assertEquals("POST", request.getMethod());
      for (JsonNode metric : new ObjectMapper().readTree(request.getBody().readUtf8())) {
        // Metrics are keyed by their first metricName so each can be checked independently of how
        // they were split into POSTs.
        metrics.put(metric.get("metricName").get(0).asText(), metric);
      }
    }

    JsonNode invocations = metrics.get("orders.place.InvocationCount");
    assertEquals(2.0, invocations.get("metricValue").asDouble());
    // The service name is tableau-jmx-instrumentation- followed by sfdc.service.name.
    assertEquals("tableau-jmx-instrumentation-orders", invocations.get("service").asText());
    // scope1 comes from its property, while scope2 and scope3 take their defaults.
    assertEquals(List.of("cluster-a", "scope2_empty", "scope3_empty"),
        List.of(new ObjectMapper().treeToValue(invocations.get("scope"), String[].class)));
    JsonNode tags = invocations.get("tags");
    assertEquals("instance-7", tags.get("service_instance").asText());
    // The type tag is the service name joined with an underscore to the MBean type, here
    // InstrumentedMethod and below Histogram.
    assertEquals("orders_InstrumentedMethod", tags.get("type").asText());
    assertEquals("com.elverel.instrumentation", tags.get("domain").asText());
    assertEquals(2.0, metrics.get("orders.place.InvocationCountInOneMinute").get("metricValue").asDouble());
    // The String attribute InstrumentedName produces no metric.
    assertFalse(metrics.containsKey("orders.place.InstrumentedName"));

    // collect flushed the per-minute counter back to 0, but the total stays 2.
    assertEquals(0, InstrumentationUtil.getMethodMBean("orders.place").getInvocationCountInOneMinute());
    assertEquals(2, InstrumentationUtil.getMethodMBean("orders.place").getInvocationCount());

    // With a single sample of 5, every percentile is 5.
    JsonNode percentile = metrics.get("orders.latency.75thPercentile");
    assertEquals(5.0, percentile.get("metricValue").asDouble());
    assertEquals("orders_Histogram", percentile.get("tags").get("type").asText());

    // The metric is named from the MBean's name key, main, followed by the attribute. Other was
    // never requested because the custom configuration lists only QueueDepth.
    JsonNode queueDepth = metrics.get("main.QueueDepth");
    assertEquals(42.0, queueDepth.get("metricValue").asDouble());
    assertEquals("eu-west", queueDepth.get("tags").get("Region").asText());
    assertFalse(metrics.containsKey("main.Other"));

    // Publisher workers are found by a MetricPublisherWorker frame in their stacks.
    List<Thread> workers = Thread.getAllStackTraces().entrySet().stream()
        .filter(thread -> Arrays.stream(thread.getValue())
            .anyMatch(frame -> frame.getClassName().equals(MetricPublisherWorker.class.getName())))
        .map(Map.Entry::getKey).collect(Collectors.toList());
    assertFalse(workers.isEmpty());
    // An interrupted caller skips the 60-second graceful wait and interrupts the workers at once.
    Thread.currentThread().interrupt();
    FunnelJMXPublisher.getInstance().shutdown();
    // Shows that shutdown kept the caller's interrupt status. interrupted() also clears the flag
    // so it does not leak into later tests.
    assertTrue(Thread.interrupted());
    for (Thread worker : workers) {
      worker.join(10_000);
      assertFalse(worker.isAlive());
    }
  }

  @Test
  void retryInterceptorRetriesNonSuccessAnswersUpToTheLimit() throws Exception {
    place();
    try (MockWebServer flaky = new MockWebServer()) {
      // Seven 503 answers are queued, more than the client will use.
      for (int i = 0; i < 7; i++) {
        flaky.enqueue(new MockResponse().setResponseCode(503));
      }
      Request request = new Request.Builder().url(flaky.url("/metrics")).build();
      try (Response response = HttpClientUtil.getOkHttpClient(5).newCall(request).execute()) {
        assertEquals(503, response.code());
      }
      // Six requests were made: the first attempt plus 5 retries. The last 503 is returned to the
      // caller rather than thrown.
      assertEquals(6, flaky.getRequestCount());
    }
  }
}
