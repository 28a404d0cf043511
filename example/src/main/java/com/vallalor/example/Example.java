package com.vallalor.example;

import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.instrumentation.InstrumentedMethodMBean;
import com.elverel.instrumentation.Instrumented;
import com.elverel.server.status.reporting.IStatusException;
import com.elverel.server.status.reporting.ServerStatusInfo;

import java.security.Security;

import pki.PkiKeyStoreProvider;

/**
 * A host of the library: it makes instrumented calls and records metrics, then waits for the
 * publisher's first collection, a minute after the first instrumented call.
 */
public class Example {

    /** The host's own exception, with an error source that {@link #refund()} ignores. */
    static class PaymentException extends RuntimeException implements IStatusException {
        @Override
        public ServerStatusInfo getServerStatusInfo() {
            // Source matching ignores case, so "PAYMENTS" counts as the "payments" source that
            // refund ignores.
            return new ServerStatusInfo("PAYMENTS");
        }
    }

    @Instrumented("example.orders.place")
    void place(int quantity) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive");
        }
    }

    /**
     * Each distinct region gets its own MBean: the calls below give example.orders.fetch.emea two
     * invocations and example.orders.fetch.apac one.
     */
    @Instrumented("example.orders.fetch.{region}")
    String fetch(String region) {
        return region;
    }

    @Instrumented(value = "example.orders.refund", ignoredTableauExceptionSources = {"payments"})
    void refund() {
        throw new PaymentException();
    }

    public static void main(String[] args) throws InterruptedException {
        // The host's part for mutual TLS: the provider of the PKI-PLAIN and ROTKS key stores.
        Security.addProvider(new PkiKeyStoreProvider());

        Example example = new Example();
        // Runs with 3, 2, 1 and 0. Only the last call throws, so the printout shows 4 invocations
        // and 1 exception.
        for (int quantity = 3; quantity >= 0; quantity--) {
            try {
                example.place(quantity);
            } catch (IllegalArgumentException e) {
                System.out.println("place(0) failed: " + e.getMessage());
            }
        }
        example.fetch("emea");
        example.fetch("emea");
        example.fetch("apac");
        try {
            // An ignored source is still rethrown; it is only left out of the exception count.
            example.refund();
        } catch (PaymentException e) {
            System.out.println("refund() failed with an ignored error source");
        }

        // Two samples in one histogram, with a mean of 100.
        Instrumentation.sample("example.latency", 120);
        Instrumentation.sample("example.latency", 80);
        Instrumentation.gauge("example.queue.size", 7);
        Instrumentation.meter("example.requests", 3);
        Instrumentation.counter("example.jobs");

        InstrumentedMethodMBean place = InstrumentationUtil.getMethodMBean("example.orders.place");
        System.out.printf("example.orders.place: %d invocations, %d exceptions%n",
            place.getInvocationCount(), place.getExceptionCount());

        System.out.println("Waiting 70 seconds for the publisher's first collection...");
        // The first collection runs a minute after the first instrumented call, so 70 seconds
        // leaves ten to spare.
        Thread.sleep(70_000);
        // The publisher's worker threads are not daemons.
        System.exit(0);
    }
}
