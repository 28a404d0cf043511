/*
 * Wraps one intercepted method call so that each run is timed, counted and, when it throws,
 * counted as a failure, and exposes the results as JMX attributes. instrumentInvocation is the
 * only writer: it feeds a timer, two meters, an in-progress counter and two adders that the
 * getters below read. Duration getters read the timer through a cached snapshot and convert
 * nanoseconds to milliseconds, while rate and ratio getters read the meters directly. The
 * per-minute adders only drop back to zero when flushCounter is called.
 */
package com.elverel.instrumentation;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.SlidingTimeWindowArrayReservoir;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.elverel.sfdc.monitoring.cloud.common.JMXPublisherConfiguration;
import com.elverel.sfdc.monitoring.cloud.publisher.FunnelJMXPublisher;
import com.elverel.toc.jmx.JMXClient;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

final class InstrumentedMethod implements InstrumentedMethodMBean, IMethodMetrics {
  static {
    // Runs once, when the class is first initialized and before any instance exists. The
    // configuration must be initialized first because its instance is passed straight to the
    // publisher.
    JMXPublisherConfiguration.init();
    FunnelJMXPublisher.init(JMXPublisherConfiguration.getInstance());
    JMXClient.startJMXCollection();
  }

  private static final int RESERVOIR_CAPACITY = 1028;
  private static final double DECAY_FACTOR = 0.05;
  /**
   * Expiration handed to the cached timer snapshot, one minute.
   */
  private static final long TIMER_CACHE_EXPIRATION_MILLIS = 60000;

  private final MethodSignature signature;
  private final String instrumentedName;

  private final Timer invocationTimer;
  private final Meter invocationMeter;
  private final Counter invocationInProgressCounter;
  private final Meter exceptionMeter;

  private Predicate<Throwable> ignoredExceptionsFilter;
  private Predicate<Throwable> ignoredTableauExceptionSourcesFilter;
  private String[] ignoredTableauExceptionSources;
  private final LongAdder invocationCountInOneMinute = new LongAdder();
  private final LongAdder exceptionCountInOneMinute = new LongAdder();

  /**
   * Shared by all nine duration getters, so they read from this supplier rather than asking the
   * timer for a fresh snapshot each time.
   */
  private final CachedSupplier<Snapshot> m_invocationTimerSnapshot;

  InstrumentedMethod(MethodSignature signature, String instrumentedName, String[] ignoredTableauExceptionSources,
      Class<? extends Predicate<Throwable>> ignoredTableauExceptionSourcesFilterClass,
      Class<? extends Predicate<Throwable>> ignoredExceptionsFilterClass)
      throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    this.signature = signature;
    this.instrumentedName = instrumentedName;
    this.ignoredTableauExceptionSources = ignoredTableauExceptionSources;
    // The filter class must have a constructor taking Object[]. The array is wrapped in a
    // one-element Object[] so newInstance passes it as that single argument instead of spreading
    // its elements as separate arguments.
    ignoredTableauExceptionSourcesFilter = ignoredTableauExceptionSourcesFilterClass.getDeclaredConstructor(Object[].class)
        .newInstance(new Object[] { this.ignoredTableauExceptionSources });
    // This filter class needs a public or accessible no-argument constructor, or construction
    // fails with one of the declared reflection exceptions.
    ignoredExceptionsFilter = ignoredExceptionsFilterClass.getDeclaredConstructor().newInstance();
    invocationMeter = new Meter();
    invocationInProgressCounter = new Counter();
    exceptionMeter = new Meter();
    // Percentiles, mean, min and max therefore cover only calls that finished within the last
    // minute.
    invocationTimer = new Timer(new SlidingTimeWindowArrayReservoir(1, TimeUnit.MINUTES));

    m_invocationTimerSnapshot = newCachedSnapshot(invocationTimer, TIMER_CACHE_EXPIRATION_MILLIS);
  }

  @Override
  public Object instrumentInvocation(final ProceedingJoinPoint joinPoint) throws Throwable {
    // The try-with-resources context is closed before the catch block runs, so failed calls are
    // timed as well as successful ones.
    try (Timer.Context context = invocationTimer.time()) {
      invocationCountInOneMinute.add(1);
      invocationMeter.mark();
      invocationInProgressCounter.inc();

      return joinPoint.proceed();
    } catch (final Throwable throwable) {
      // A throwable counts as a failure only when neither filter matches it; either way it is
      // rethrown unchanged.
      if (!(ignoredTableauExceptionSourcesFilter.test(throwable) || ignoredExceptionsFilter.test(throwable))) {
        exceptionCountInOneMinute.add(1);
        exceptionMeter.mark();
      }

      throw throwable;
    } finally {
      // Runs on both success and failure, so the in-progress count returns to its previous value
      // after every call.
      invocationInProgressCounter.dec();
    }
  }

  @Override
  public void registerJmx() {
    InstrumentationUtil.registerJmx(this, signature,
        instrumentedName);
  }

  @Override
  public long getDuration50thPercentile() {
    // Snapshot values are in nanoseconds; the double is truncated to long, then toMillis truncates
    // again, so 2,999,999 ns reads as 2 ms.
    return TimeUnit.NANOSECONDS.toMillis((long) m_invocationTimerSnapshot.get().getMedian());
  }

  @Override
  public long getDuration75thPercentile() {
    return TimeUnit.NANOSECONDS.toMillis((long) m_invocationTimerSnapshot.get().get75thPercentile());
  }

  @Override
  public long getDuration95thPercentile() {
    return TimeUnit.NANOSECONDS.toMillis((long) m_invocationTimerSnapshot.get().get95thPercentile());
  }

  @Override
  public long getDuration98thPercentile() {
    return TimeUnit.NANOSECONDS.toMillis((long) m_invocationTimerSnapshot.get().get98thPercentile());
  }

  @Override
  public long getDuration99thPercentile() {
    return TimeUnit.NANOSECONDS.toMillis((long) m_invocationTimerSnapshot.get().get99thPercentile());
  }

  @Override
  public long getDurationMax() {
    return TimeUnit.NANOSECONDS.toMillis(m_invocationTimerSnapshot.get().getMax());
  }

  @Override
  public long getDurationMean() {
    return TimeUnit.NANOSECONDS.toMillis((long) m_invocationTimerSnapshot.get().getMean());
  }

  @Override
  public long getDurationMin() {
    return TimeUnit.NANOSECONDS.toMillis(m_invocationTimerSnapshot.get().getMin());
  }

  @Override
  public long getDurationStdDev() {
    return TimeUnit.NANOSECONDS.toMillis((long) m_invocationTimerSnapshot.get().getStdDev());
  }

  @Override
  public long getExceptionCount() {
    return exceptionMeter.getCount();
  }

  @Override
  public double getExceptionFifteenMinuteRate() {
    return exceptionMeter.getFifteenMinuteRate();
  }

  @Override
  public double getExceptionFiveMinuteRate() {
    return exceptionMeter.getFiveMinuteRate();
  }

  @Override
  public double getExceptionMeanRate() {
    return exceptionMeter.getMeanRate();
  }

  @Override
  public double getExceptionOneMinuteRate() {
    return exceptionMeter.getOneMinuteRate();
  }

  @Override
  public long getInvocationInProgressCount() {
    return invocationInProgressCounter.getCount();
  }

  @Override
  public long getInvocationCount() {
    return invocationMeter.getCount();
  }

  @Override
  public double getInvocationFifteenMinuteRate() {
    return invocationMeter.getFifteenMinuteRate();
  }

  @Override
  public double getInvocationFiveMinuteRate() {
    return invocationMeter.getFiveMinuteRate();
  }

  @Override
  public double getInvocationMeanRate() {
    return invocationMeter.getMeanRate();
  }

  @Override
  public double getInvocationOneMinuteRate() {
    return invocationMeter.getOneMinuteRate();
  }

  @Override
  public double getSuccessRatioFifteenMinute() {
    return getSuccessRatio(getInvocationFifteenMinuteRate(), getExceptionFifteenMinuteRate());
  }

  @Override
  public double getSuccessRatioFiveMinute() {
    return getSuccessRatio(getInvocationFiveMinuteRate(), getExceptionFiveMinuteRate());
  }

  @Override
  public double getSuccessRatioOneMinute() {
    return getSuccessRatio(getInvocationOneMinuteRate(), getExceptionOneMinuteRate());
  }

  @Override
  public String getInstrumentedName() {
    return instrumentedName;
  }

  @Override
  public long getInvocationCountInOneMinute() {
    return invocationCountInOneMinute.sum();
  }

  @Override
  public long getExceptionCountInOneMinute() {
    return exceptionCountInOneMinute.sum();
  }

  @Override
  public void flushCounter(String counter) {
    // Only these two names reset anything; any other name is ignored, and a null name throws
    // NullPointerException.
    if (counter.equals("InvocationCountInOneMinute")) {
      invocationCountInOneMinute.reset();
    } else if (counter.equals("ExceptionCountInOneMinute")) {
      exceptionCountInOneMinute.reset();
    }
  }

  /**
   * Fraction of calls that did not fail, from two per-second rates. With 10 calls/s and 4
   * failures/s it returns 0.6. If the failure rate is above the call rate the difference is
   * clamped, giving 0, and with no calls it reports 1.0.
   */
  private static double getSuccessRatio(final double invocationRate, final double exceptionRate) {
    if (invocationRate == 0) {
      return 1.0;
    } else {
      return Math.max(invocationRate - exceptionRate, 0) / invocationRate;
    }
  }

  private static CachedSupplier<Snapshot> newCachedSnapshot(final Timer timer, final long expirationInMillis) {
    // Hands the timer's snapshot method and the expiration to CachedSupplier, which controls how
    // long one snapshot is reused.
    return new CachedSupplier<>(timer::getSnapshot, expirationInMillis);
  }
}
