/*
 * Around advice intercepts methods annotated @Instrumented in the com.elverel and com.vallalor
 * package trees and hands each call to a per-method metrics object. These objects are cached in a
 * concurrent map keyed by the method's long signature string. The first call for a method builds
 * its object and registers it with JMX, and later calls reuse it. A system property read at
 * construction can turn both advices into plain pass-through.
 */
package com.elverel.instrumentation;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.SuppressAjWarnings;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aspect applied to methods that are annotated @Instrumented. For each instrumented
 * method an object describing its invocation metrics is created. On application of
 * this Aspect, the bound MethodMetrics object calculates timing metrics and exposes
 * them through the JMX planes.
 */
@Aspect
@SuppressAjWarnings("adviceDidNotMatch")
public final class InstrumentationAspect {
    private static final Logger LOG = LoggerFactory.getLogger(InstrumentationAspect.class);

    private final ConcurrentMap<String, IMethodMetrics> m_methodMap = new ConcurrentHashMap<String, IMethodMetrics>(1024);
    /**
     * Set only through determineEnabled. When false, every advised call proceeds directly without
     * creating or touching any metrics object.
     */
    private boolean m_enabled;

    private InstrumentationAspect() {
        determineEnabled();
    }

    void determineEnabled() {
        // An absent property leaves instrumentation on. Any value other than "true" in some letter
        // case, such as "yes" or "1", turns it off.
        m_enabled = System.getProperty("com.elverel.instrumentation.enabled", "true").equalsIgnoreCase("true");
        LOG.info("Instrumented aspect enabled: {}.", m_enabled );
    }

    @Around("execution(* com.elverel..*.*(..)) && @annotation(instrumented)")
    public Object aroundAnnotatedMethod(ProceedingJoinPoint joinPoint, Instrumented instrumented) throws Throwable {
        if(!m_enabled) {
            return joinPoint.proceed();
        }
        IMethodMetrics metrics = getMetrics(joinPoint, instrumented);
        return metrics.instrumentInvocation(joinPoint);
    }

    /**
     * Covers the com.vallalor packages while excluding com.elverel, which the advice above
     * already matches, so no method is advised twice.
     */
    @Around("execution(* com.vallalor..*.*(..)) && @annotation(instrumented) && !within(com.elverel..*)")
    public Object aroundTableauAnnotatedMethod(ProceedingJoinPoint joinPoint, Instrumented instrumented) throws Throwable {
        if(!m_enabled) {
            return joinPoint.proceed();
        }
        IMethodMetrics metrics = getMetrics(joinPoint, instrumented);
        return metrics.instrumentInvocation(joinPoint);
    }

    private IMethodMetrics getMetrics(ProceedingJoinPoint joinPoint, Instrumented instrumented)
            throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // On this fast path, a plain get returns the cached object, so nothing is built on calls
        // after the first for a method.
        final String key = joinPoint.getSignature().toLongString();
        final IMethodMetrics existing = m_methodMap.get(key);
        if(existing != null) {
            return existing;
        }

        return createMetrics(joinPoint, instrumented);
    }

    private IMethodMetrics createMetrics(ProceedingJoinPoint joinPoint, Instrumented instrumented)
            throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        final String name = instrumented.value();
        final String[] ignoredTableauExceptionSources = instrumented.ignoredTableauExceptionSources();
        final Class<? extends Predicate<Throwable>> exceptionsFilter = instrumented.ignoredExceptionsFilterClass();
        final Class<? extends Predicate<Throwable>> tableauExceptionSourcesFilter = instrumented.ignoredTableauExceptionSourcesFilterClass();

        // A name containing '{' selects the parameterized variant, and any other name gets
        // InstrumentedMethod; the filter settings and ignored sources are passed to both alike.
        final IMethodMetrics newValue = name.indexOf('{') < 0
                ? new InstrumentedMethod(signature, name, ignoredTableauExceptionSources,tableauExceptionSourcesFilter,exceptionsFilter)
                : new ParameterizedInstrumentedMethod(signature, name,ignoredTableauExceptionSources,tableauExceptionSourcesFilter,exceptionsFilter);

        final String key = signature.toLongString();
        // Two threads can both miss in getMetrics and each build an object. putIfAbsent keeps the
        // first one stored, and the loser returns that stored object. This way only one object per
        // signature reaches registerJmx and all callers share it.
        final IMethodMetrics preValue = m_methodMap.putIfAbsent(key, newValue);
        if(preValue != null) {
            return preValue;
        }

        newValue.registerJmx();
        return newValue;
    }

}
