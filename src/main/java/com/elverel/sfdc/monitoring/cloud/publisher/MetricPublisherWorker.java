/*
 * Consumer loop that takes metric batches from a queue shared with sibling workers, serializes
 * each one to JSON and posts it to one URL. A failed batch is logged and the loop moves on; an
 * interrupt ends it.
 */
package com.elverel.sfdc.monitoring.cloud.publisher;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.sfdc.monitoring.cloud.metric.ArgusMetric;
import com.elverel.sfdc.monitoring.cloud.metric.api.RunnableWithMetric;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricPublisherWorker implements RunnableWithMetric
{

    private static final Logger logger = LoggerFactory.getLogger(MetricPublisherWorker.class.getName());
    private final LinkedBlockingQueue<List<ArgusMetric>> m_argusMetricsQueue;
    private final String m_url;
    private ObjectMapper objectMapper;
    public final static MediaType JSON = MediaType.get("application/json");
    private final  OkHttpClient m_client;
    private final boolean m_instrumentation_lib_debug_mode_enabled;

    public MetricPublisherWorker(OkHttpClient client, String url, LinkedBlockingQueue<List<ArgusMetric>> argusMetricsQueue, boolean instrumentation_lib_debug_mode_enabled) {
        objectMapper = new ObjectMapper();
        m_client = client;
        m_url = url;
        m_argusMetricsQueue = argusMetricsQueue;
        m_instrumentation_lib_debug_mode_enabled = instrumentation_lib_debug_mode_enabled;
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This call replaces the setting above. NON_EMPTY leaves out nulls as well as empty
        // strings, collections and maps.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    @Override
    public void getMetrics(List<Long> metrics)
    {

    }

    @Override
    public void run()
    {
        try {
        // take blocks while the queue is empty, and empty batches are skipped without a request.
        while(!Thread.currentThread().isInterrupted()){
            List<ArgusMetric> argusMetrics = m_argusMetricsQueue.take();
            if(!argusMetrics.isEmpty()) {
                send(argusMetrics);
            }
            //TODO which state of the worker we should maintain when it is completing its heart -aliveness.
        }} catch (InterruptedException e) {
            // An interrupt during take, such as one from shutdownNow, ends this worker with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends one batch as a single JSON array POST. A failed batch is not put back on the queue.
     */
    private void send(List<ArgusMetric> metrics) {
        try {
            String payload = objectMapper.writeValueAsString(metrics);
            RequestBody body = RequestBody.create(payload, JSON);
            Request request = new Request.Builder().url(m_url).post(body).build();

            // try-with-resources closes the response. Any status code, including errors, is only
            // logged here.
            try (Response response = m_client.newCall(request).execute()) {
                logger.info(
                        "Instrumentation MetricPublisherWorker: Publish {} metrics, http response status code={}", metrics.size(),
                        response.code());

                if (this.m_instrumentation_lib_debug_mode_enabled) {
                    logger.info("Instrumentation MetricPublisherWorker Debug: Published metrics payload sample: {}", payload);
                    logger.info("Instrumentation MetricPublisherWorker Debug: Http host: {}", m_url);
                }
            } catch (IOException e) {
                // Network failures are logged at info with only the message.
                logger.info("Instrumentation MetricPublisherWorker: IOException occurred while publishing {} metrics, message= {}", metrics.size(), e.getMessage());
            }

        } catch (Exception e) {
            // Other errors, such as a serialization failure or a URL rejected by the request
            // builder, are logged with a stack trace, and the worker keeps running.
            logger.error("Exception occurred, message= {}", e.getMessage(), e);
        }

    }
}
