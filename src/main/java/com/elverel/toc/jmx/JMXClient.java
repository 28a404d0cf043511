/*
 * Collects metrics for the publisher. When FunnelJMXPublisher.getInstance() is non-null,
 * startJMXCollection starts a daemon scheduler that runs collect once a minute. Each collect
 * builds a fresh query list from queries(): the instrumented-method MBeans, four metric
 * subdomains, the health domain and any domains named in the custom metrics configuration. For
 * every MBean a query matches, read() gathers the readable attributes that the query wants, and
 * the resulting map goes onto the publisher's blocking queue. Instrumented-method MBeans then have
 * their per-minute counters flushed.
 */
package com.elverel.toc.jmx;

import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.sfdc.monitoring.cloud.publisher.FunnelJMXPublisher;
import com.elverel.toc.jmx.model.CustomArgusMetricsCollectionConfigurationModel;
import com.elverel.toc.jmx.model.CustomArgusMetricsCollectionConfigurationModel.DomainMetricsConfig;
import com.elverel.toc.jmx.model.JMXMBeanObj;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collector that feeds the publisher: once a minute it reads the instrumentation, health and custom
 * MBeans from the platform MBean server and queues each one's attributes with FunnelJMXPublisher.
 */
public class JMXClient {
  private static final Logger logger = LoggerFactory.getLogger(JMXClient.class.getName());
  private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
  /**
   * Wildcard attribute list used by the built-in queries. Custom-domain queries pass explicit
   * attribute names instead.
   */
  private static final List<String> ALL_ATTRIBUTES = Collections.singletonList("*");
  /**
   * The trailing ",*" makes this a pattern that matches every type=methods name in the default
   * domain, whatever other keys it has. collect also compares against this exact string to
   * recognise the method query.
   */
  private static final String METHODS_QUERY =
      InstrumentationUtil.DEFAULT_JMX_DOMAIN + ":type=" + InstrumentationUtil.TYPE_METHODS + ",*";
  /** The health domain of ArgusMetricTransformer's object name types. */
  private static final String HEALTH_QUERY = "tableau.health.jmx:*";

  /**
   * Only static members are used.
   */
  private JMXClient() {
  }

  public static void startJMXCollection() {
    // Without a publisher no scheduler is created, so collection never runs on a schedule.
    // PublishingWithoutServiceNameTest shows this happens when no service name is configured.
    if (FunnelJMXPublisher.getInstance() == null) {
      logger.info("JMX collection not started: publishing is disabled or its configuration is invalid.");
      return;
    }
    // The daemon thread keeps the scheduler from holding the JVM open. The first run starts after
    // one minute. A scheduled task that throws is not run again, which is why collect catches
    // failures per query and per MBean.
    Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "instrumentation-jmx-collection");
      thread.setDaemon(true);
      return thread;
    }).scheduleAtFixedRate(JMXClient::collect, 1, 1, TimeUnit.MINUTES);
    logger.info("JMX collection started, once a minute.");
  }

  /** One collection: every MBean each query finds is read and queued; one that fails is skipped. */
  static void collect() {
    // The list is rebuilt on every pass, so the custom configuration singleton is read afresh each
    // minute.
    for (JMXMBeanObj query : queries()) {
      try {
        // A null query expression keeps every name that matches the pattern. A malformed domain
        // from the custom configuration throws here and is caught by the outer handler, which
        // skips only that query.
        for (ObjectName name : SERVER.queryNames(new ObjectName(query.getObjectName()), null)) {
          try {
            FunnelJMXPublisher.getInstance().addMetricToBlockingQueue(read(name, query));
            // The flush comes after a successful queueing. If read throws, the per-minute counters
            // are not flushed and carry over to the next collection.
            if (query.getObjectName().equals(METHODS_QUERY)) {
              // The per-minute counters cover one collection period.
              for (String counter : Arrays.asList("InvocationCountInOneMinute", "ExceptionCountInOneMinute")) {
                // The signature array must name the operation's declared parameter type,
                // java.lang.String, or the invoke fails and lands in the catch below.
                SERVER.invoke(name, "flushCounter", new Object[] {counter}, new String[] {String.class.getName()});
              }
            }
          } catch (Exception e) {
            // One MBean that cannot be read, such as PublishingTest's BrokenMBean, is logged and
            // skipped while the rest of the query continues.
            logger.warn("Skipping MBean {}: {}", name, e.toString());
          }
        }
      } catch (Exception e) {
        logger.warn("JMX query {} failed: {}", query.getObjectName(), e.toString());
      }
    }
  }

  /**
   * Order of the queries: methods, counters, gauges, meters, histograms, health, then the custom
   * domains.
   */
  private static List<JMXMBeanObj> queries() {
    List<JMXMBeanObj> queries = new ArrayList<>();
    queries.add(new JMXMBeanObj(METHODS_QUERY, ALL_ATTRIBUTES));
    for (String type : Arrays.asList(InstrumentationUtil.TYPE_COUNTERS, InstrumentationUtil.TYPE_GAUGES,
        InstrumentationUtil.TYPE_METERS, InstrumentationUtil.TYPE_HISTOGRAMS)) {
      queries.add(new JMXMBeanObj(InstrumentationUtil.subdomain(type) + ":*", ALL_ATTRIBUTES));
    }
    queries.add(new JMXMBeanObj(HEALTH_QUERY, ALL_ATTRIBUTES));

    // With no custom configuration, or no index in it, only the built-in queries are returned.
    CustomArgusMetricsCollectionConfigurationModel custom = CustomArgusMetricsCollectionConfigurationModel.getInstance();
    if (custom != null && custom.getCustomMetricsInvertedIndex() != null) {
      // Each domain config stands in the index once for every metric it lists.
      Set<DomainMetricsConfig> configs = new LinkedHashSet<>();
      custom.getCustomMetricsInvertedIndex().values().forEach(configs::addAll);
      for (DomainMetricsConfig config : configs) {
        // The list is copied so that appending tag keys leaves the configuration's own list
        // unchanged. For example, QueueDepth with tag key Region gives the attributes [QueueDepth,
        // Region], and Region's value can then become a tag.
        List<String> attributes = new ArrayList<>(config.getCustomMetrics());
        config.getAdditionalTagKeys().ifPresent(attributes::addAll);
        queries.add(new JMXMBeanObj(config.getDomainName() + ":*", attributes));
      }
    }
    return queries;
  }

  /** The wanted readable attributes, with the ObjectName as registered (not canonical) and its domain. */
  private static Map<String, Object> read(ObjectName name, JMXMBeanObj query) throws Exception {
    List<String> wanted = new ArrayList<>();
    for (MBeanAttributeInfo info : SERVER.getMBeanInfo(name).getAttributes()) {
      // Unreadable attributes and attributes the query does not list are never requested.
      if (info.isReadable() && query.hasAttribute(info.getName())) {
        wanted.add(info.getName());
      }
    }
    Map<String, Object> attributes = new HashMap<>();
    // Standard JMX getAttributes leaves out attributes it fails to read, so those are simply
    // missing from the map. An MBean whose getAttributes throws fails the whole read.
    for (Attribute attribute : SERVER.getAttributes(name, wanted.toArray(new String[0])).asList()) {
      attributes.put(attribute.getName(), attribute.getValue());
    }
    // These two keys are written last, so they override any attribute with the same name.
    attributes.put("ObjectName", name.toString());
    attributes.put("domain", name.getDomain());
    return attributes;
  }
}
