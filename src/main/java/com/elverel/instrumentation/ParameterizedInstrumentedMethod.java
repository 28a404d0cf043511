package com.elverel.instrumentation;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Keeps one InstrumentedMethod for each distinct key built from the pattern and the call's
 * argument values, up to MAX_INSTANCE_COUNT keys.
 */
final class ParameterizedInstrumentedMethod implements IMethodMetrics {
  /**
   * Limit the number of MBeans this method can register before we stop capturing metrics
   */
  static final int MAX_INSTANCE_COUNT = 500;

  private final MethodSignature signature;
  private final String pattern;
  private final String[] ignoreExceptionSource;
  private final Class<? extends Predicate<Throwable>> ignoredExceptionsFilterClass;
  private final Class<? extends Predicate<Throwable>> ignoredTableauExceptionSourcesFilterClass;

  /**
   * Several threads can race to create the same key, so putIfAbsent decides which instance wins.
   */
  private final ConcurrentMap<String, IMethodMetrics> m_parameterizedMethodMap = new ConcurrentHashMap<>();
  private final Map<String, Integer> m_parameterMap;
  /**
   * Only the thread whose putIfAbsent succeeded increments this. Because volatile ++ is not
   * atomic, the limit is approximate under concurrency.
   */
  private volatile int m_registeredCount;

  ParameterizedInstrumentedMethod(final MethodSignature signature, final String pattern,
      final String[] ignoreExceptionSource,
      final Class<? extends Predicate<Throwable>> ignoredTableauExceptionSourcesFilterClass,
      final Class<? extends Predicate<Throwable>> ignoredExceptionsFilterClass) {
    this.signature = signature;
    this.pattern = pattern;
    this.ignoreExceptionSource = ignoreExceptionSource;
    this.ignoredTableauExceptionSourcesFilterClass = ignoredTableauExceptionSourcesFilterClass;
    this.ignoredExceptionsFilterClass = ignoredExceptionsFilterClass;
    m_parameterMap = buildParameterMap(signature.getParameterNames());
  }

  @Override
  public Object instrumentInvocation(final ProceedingJoinPoint joinPoint) throws Throwable {
    final String dynamicKey = computeKey(pattern, m_parameterMap, joinPoint.getArgs());
    final IMethodMetrics metrics = getMetrics(dynamicKey);
    if (metrics == null) {
      // Once the limit is reached, new keys still run the method but are not measured.
      return joinPoint.proceed();
    }
    return metrics.instrumentInvocation(joinPoint);
  }

  @Override
  public void registerJmx() {
  }

  /**
   * Find (or create if necessary) the child instrumented method for every unique pattern key generated
   *
   * @param key the key computed from the pattern, with each {name} replaced by the value of that argument
   */
  private IMethodMetrics getMetrics(final String key)
      throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    final IMethodMetrics metrics = m_parameterizedMethodMap.get(key);
    if (metrics != null) {
      return metrics;
    }

    if (m_registeredCount >= MAX_INSTANCE_COUNT) {
      return null;
    }

    final IMethodMetrics newValue = new InstrumentedMethod(signature, key, ignoreExceptionSource,
        ignoredTableauExceptionSourcesFilterClass, ignoredExceptionsFilterClass);
    // Only the instance that wins the race is registered with JMX and counted. A losing instance
    // is dropped and the caller uses the winner.
    final IMethodMetrics preValue = m_parameterizedMethodMap.putIfAbsent(key, newValue);
    if (preValue != null) {
      return preValue;
    }

    newValue.registerJmx();
    m_registeredCount++;
    return newValue;
  }

  /**
   * Compute a key by replacing each {name} in the pattern with the value of the parameter of that name, looked up
   * through the parameter map; unknown or unclosed placeholders are kept as they are
   */
  static String computeKey(final String pattern, final Map<String, Integer> parameterMap, final Object[] values) {
    final StringBuilder ret = new StringBuilder();
    final char[] chars = pattern.toCharArray();
    // index of the opening '{' of the current placeholder
    int start = 0;
    boolean inside = false;

    for (int i = 0; i < chars.length; i++) {
      if (inside) {
        if (chars[i] == '}') {
          final String parameterName = pattern.substring(start + 1, i);
          final Integer parameterIdx = parameterMap.get(parameterName);
          if (parameterIdx == null) {
            // A placeholder with no matching parameter is copied as written, braces included.
            ret.append(chars, start, i - start + 1);
          } else {
            // StringBuilder.append(Object) writes "null" for a null argument, so null and the
            // string "null" produce the same key.
            ret.append(values[parameterIdx]);
          }
          inside = false;
        }
      } else {
        if (chars[i] == '{') {
          inside = true;
          start = i;
        } else {
          ret.append(chars[i]);
        }
      }
    }
    // An unclosed '{' at the end is copied as written. Example: "a{x" with no closing brace stays
    // "a{x".
    if (inside) ret.append(chars, start, chars.length - start);

    return ret.toString();
  }

  /**
   * Store the index of the parameter so only the desired values are utilized for uniqueness
   */
  static Map<String, Integer> buildParameterMap(final String[] parameters) {
    final Map<String, Integer> ret = new HashMap<>();
    for (int i = 0; i < parameters.length; i++) {
      // If a parameter name appears twice, the later index replaces the earlier one.
      ret.put(parameters[i], i);
    }
    return ret;
  }
}
