/*
 * Attributes and one operation that JMX exposes for each instrumented method, following the
 * standard MBean rule that the implementing class is named like this interface without the MBean
 * suffix. Durations are reported in milliseconds, and rates are events per second as given by the
 * meters.
 */
package com.elverel.instrumentation;

public interface InstrumentedMethodMBean {
  long getDuration50thPercentile();

  long getDuration75thPercentile();

  long getDuration95thPercentile();

  long getDuration98thPercentile();

  long getDuration99thPercentile();

  long getDurationMax();

  long getDurationMean();

  long getDurationMin();

  long getDurationStdDev();

  long getExceptionCount();

  double getExceptionFifteenMinuteRate();

  double getExceptionFiveMinuteRate();

  double getExceptionMeanRate();

  double getExceptionOneMinuteRate();

  long getInvocationInProgressCount();

  long getInvocationCount();

  double getInvocationFifteenMinuteRate();

  double getInvocationFiveMinuteRate();

  double getInvocationMeanRate();

  double getInvocationOneMinuteRate();

  double getSuccessRatioFifteenMinute();

  double getSuccessRatioFiveMinute();

  double getSuccessRatioOneMinute();

  String getInstrumentedName();

  long getInvocationCountInOneMinute();

  long getExceptionCountInOneMinute();

  /**
   * Resets the named per-minute counter; only InvocationCountInOneMinute and
   * ExceptionCountInOneMinute have any effect.
   */
  void flushCounter(String counter);
}
