/*
 * Keeps one last-logged timestamp per method name and writes an info line only when that name's
 * interval has passed.
 */
package com.elverel.instrumentation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Naively samples often used methods to log, at most about once per interval for each method name. */
public class SamplingLogger {
  private final Logger log;
  private final long sampleIntervalMs;
  private final ConcurrentHashMap<String, AtomicLong> lastLoggedTimes;

  public SamplingLogger(Class<?> loggedClass, long sampleIntervalMs) {
    this.log = LoggerFactory.getLogger(loggedClass);
    this.sampleIntervalMs = sampleIntervalMs;
    this.lastLoggedTimes = new ConcurrentHashMap<>();
  }

  public void log(String methodName) {
    AtomicLong lastLoggedTime = lastLoggedTimes.computeIfAbsent(methodName, key -> new AtomicLong(0));
    long currentTime = System.currentTimeMillis();
    long lastLogged = lastLoggedTime.get();

    // The compare-and-set lets just one of several racing threads log per interval. Because
    // timestamps start at 0, the first call for a name always logs.
    if (currentTime - lastLogged > sampleIntervalMs &&
        lastLoggedTime.compareAndSet(lastLogged, currentTime)) {
      log.info("LOG- {}", methodName);
    }
  }
}
