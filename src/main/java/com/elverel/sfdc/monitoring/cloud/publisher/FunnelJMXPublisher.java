/*
 * Keeps one process-wide publisher that turns bean attribute maps into metric batches and hands
 * them to a fixed pool of workers. Callers enqueue through addMetricToBlockingQueue. Each worker
 * blocks on the shared queue, takes one batch and posts it to the configured endpoint. init must
 * succeed before getInstance returns a publisher, and shutdown stops the pool.
 */
package com.elverel.sfdc.monitoring.cloud.publisher;

import com.elverel.sfdc.monitoring.cloud.common.HttpClientUtil;
import com.elverel.sfdc.monitoring.cloud.common.JMXPublisherConfiguration;
import com.elverel.sfdc.monitoring.cloud.common.JMXPublisherVariable;
import com.elverel.sfdc.monitoring.cloud.metric.ArgusMetric;
import com.elverel.sfdc.monitoring.cloud.metric.ArgusMetricTransformer;
import com.elverel.sfdc.monitoring.cloud.metric.api.MetricPublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunnelJMXPublisher implements MetricPublisher
{

    private static final Logger logger = LoggerFactory.getLogger(FunnelJMXPublisher.class.getName());
    /**
     * Null until init succeeds, so callers of getInstance must handle null when sending is
     * disabled or the configuration is invalid.
     */
    private static FunnelJMXPublisher INSTANCE;
    private final String m_metricsEndpoint;
    private final OkHttpClient m_client;
    /**
     * Unbounded queue shared with every worker; each element is one batch sent as one request.
     */
    private final LinkedBlockingQueue<List<ArgusMetric>> m_argusMetrics;
    private final ExecutorService m_executorService;
    private final List<MetricPublisherWorker> m_workers;
    private final int m_threadPoolCount;
    private final ArgusMetricTransformer m_argusMetricTransformer;
    private final boolean m_instrumentation_lib_debug_mode_enabled;

    /**
     * publish is called last because it reads the pool size, client, endpoint and queue assigned
     * above. Workers therefore start as soon as the object exists.
     */
    private FunnelJMXPublisher() throws Exception
    {
        JMXPublisherConfiguration jmxPublisherConfiguration = JMXPublisherConfiguration.getInstance();
        m_client = HttpClientUtil.getOkHttpClient(jmxPublisherConfiguration.getIntegerValue(JMXPublisherVariable.SFDC_HTTP_RETRY_MAX_ATTEMPTS));
        m_metricsEndpoint = jmxPublisherConfiguration.getStringValue(JMXPublisherVariable.TABLEAU_INSTRUMENTATION_TO_SFDC_METRICS_ENDPOINT);
        m_workers = new ArrayList<>();
        m_argusMetrics = new LinkedBlockingQueue<>();
        m_threadPoolCount = jmxPublisherConfiguration.getIntegerValue(JMXPublisherVariable.SFDC_METRIC_PUBLISHER_WORKER_COUNT);
        m_executorService = Executors.newFixedThreadPool(m_threadPoolCount);
        m_argusMetricTransformer = new ArgusMetricTransformer();
        m_instrumentation_lib_debug_mode_enabled = jmxPublisherConfiguration.getBooleanValue(JMXPublisherVariable.INSTRUMENTATION_LIB_DEBUG_MODE_ENABLED);
        publish();
    }

    public static void init(JMXPublisherConfiguration jmxPublisherConfiguration) {
        // Both checks must pass; otherwise nothing is built and no threads start.
        if (jmxPublisherConfiguration.sendToFunnelEnabled() && jmxPublisherConfiguration.isValid()) {
            try
            {
                INSTANCE = new FunnelJMXPublisher();
                return;
            }
            catch (Exception e)
            {
                // Construction failures reach the caller of init unchecked. An example is a worker
                // count below one, which newFixedThreadPool rejects.
                throw new RuntimeException(e);
            }
        }
    }

    public static FunnelJMXPublisher getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void publish()
    {
        // Starts one long-running worker per pool thread. With a count of 4, four workers wait on
        // the same queue, and each batch goes to whichever takes it first.
        for (int i = 0; i < m_threadPoolCount; i++) {
            MetricPublisherWorker worker = new MetricPublisherWorker(m_client, m_metricsEndpoint, m_argusMetrics, m_instrumentation_lib_debug_mode_enabled);
            m_workers.add(worker);
            m_executorService.execute(worker);
        }
    }

    /**
     * Only batches with at least one metric are enqueued. Because the queue is unbounded, put
     * never waits for space, though it can still throw if the caller is interrupted.
     */
    public void addMetricToBlockingQueue(Map<String, Object> attributes) throws InterruptedException {
        List<ArgusMetric>  listOfArgusMetric = m_argusMetricTransformer
                .transform(attributes);
        if(!(listOfArgusMetric.isEmpty()))
        m_argusMetrics
                .put(m_argusMetricTransformer
                        .transform(attributes));
    }

    /**
     * Stops the workers and their pool.
     */
    public void shutdown() {
        shutdownAndAwaitTermination(m_executorService);
    }

    /**
     * Workers loop on take until interrupted, so they end at the shutdownNow step after the first
     * 60-second wait. The whole stop can take up to 120 seconds.
     */
    public void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                    logger.error("pool did not terminate");
            }
        } catch (InterruptedException ex) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

}
