package com.elverel.instrumentation;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Invocation metrics of a single instrumented method.
 */
interface IMethodMetrics {

    /**
     * Runs the join point and records its metrics, rethrowing whatever the method throws.
     */
    Object instrumentInvocation(ProceedingJoinPoint joinPoint) throws Throwable;

    void registerJmx();
}
