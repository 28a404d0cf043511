/*
 * Exercises the @Instrumented aspect through methods on the test class itself. It covers timing
 * and counting, exceptions ignored by error source or by filter class, placeholder names that
 * create one MBean per argument value, and ParameterizedInstrumentedMethod's key helpers. Each
 * test uses its own instrumented names so that counts, which accumulate per name, do not mix
 * between tests. MBeans are looked up by name through InstrumentationUtil.
 */
package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.server.status.reporting.IStatusException;
import com.elverel.server.status.reporting.ServerStatusInfo;

import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class InstrumentedMethodTest {

    /**
     * The source given here becomes the error source that ignoredTableauExceptionSources is
     * matched against.
     */
    static class StatusException extends RuntimeException implements IStatusException {
        private final String m_source;

        StatusException(final String source) {
            m_source = source;
        }

        @Override
        public ServerStatusInfo getServerStatusInfo() {
            return new ServerStatusInfo(m_source);
        }
    }

    /**
     * Named by ignoredExceptionsFilterClass. An exception it accepts is still thrown but is not
     * counted as a failure.
     */
    public static class IgnoreIllegalState implements Predicate<Throwable> {
        @Override
        public boolean test(final Throwable t) {
            return t instanceof IllegalStateException;
        }
    }

    @Instrumented("timing.work")
    long work(final boolean fail) {
        if (fail) {
            throw new IllegalArgumentException("failed");
        }
        // This is read from inside the call, so it returns 1 while the method runs. After the call
        // returns the count is back to 0.
        return InstrumentationUtil.getMethodMBean("timing.work").getInvocationInProgressCount();
    }

    @Instrumented(value = "ignoring.status", ignoredTableauExceptionSources = {"BACKEND"})
    void failWithSource(final String source) {
        throw new StatusException(source);
    }

    @Instrumented(value = "ignoring.filter", ignoredExceptionsFilterClass = IgnoreIllegalState.class)
    void failWith(final RuntimeException e) {
        throw e;
    }

    @Instrumented("fetch.{id}.by.{user}")
    String fetch(final String id, final String user) {
        return id;
    }

    @Test
    void invocationsAreTimedAndCounted() throws Exception {
        assertEquals(1, work(false), "in progress while running");
        assertEquals(1, work(false));
        assertEquals(1, work(false));
        // One failing call: 4 invocations, 1 exception.
        assertThrows(IllegalArgumentException.class, () -> work(true));

        final InstrumentedMethodMBean mbean = InstrumentationUtil.getMethodMBean("timing.work");
        assertEquals("timing.work", mbean.getInstrumentedName());
        assertEquals(4, mbean.getInvocationCount());
        assertEquals(4, mbean.getInvocationCountInOneMinute());
        assertEquals(0, mbean.getInvocationInProgressCount());
        assertEquals(1, mbean.getExceptionCount());
        assertEquals(1, mbean.getExceptionCountInOneMinute());

        // The one-minute rates move on the meters' first 5 second tick: 4 calls and 1 failure.
        Thread.sleep(5500);
        // (4 − 1) / 4 = 0.75 successes.
        assertEquals(0.75, mbean.getSuccessRatioOneMinute(), 1e-9);
        // The single MBean found under the prefix timing is timing.work. A name that was never
        // called has no MBean.
        assertEquals(1, InstrumentationUtil.getMethodMBeans("timing").size());
        assertNull(InstrumentationUtil.getMethodMBean("timing.other"));
    }

    @Test
    void ignoredExceptionsAreRethrownButNotCounted() {
        // The source "backend" is ignored although the list holds "BACKEND", so the match ignores
        // case. The exception still reaches the caller.
        assertThrows(StatusException.class, () -> failWithSource("backend"));
        assertEquals(0, InstrumentationUtil.getMethodMBean("ignoring.status").getExceptionCount());
        // "gateway" is not in the ignored list, so it counts.
        assertThrows(StatusException.class, () -> failWithSource("gateway"));
        assertEquals(1, InstrumentationUtil.getMethodMBean("ignoring.status").getExceptionCount());

        final IllegalStateException ignored = new IllegalStateException();
        // assertSame shows the very same instance is rethrown, not wrapped.
        assertSame(ignored, assertThrows(IllegalStateException.class, () -> failWith(ignored)));
        assertEquals(0, InstrumentationUtil.getMethodMBean("ignoring.filter").getExceptionCount());
        assertThrows(UnsupportedOperationException.class, () -> failWith(new UnsupportedOperationException()));
        assertEquals(1, InstrumentationUtil.getMethodMBean("ignoring.filter").getExceptionCount());
        // Ignored exceptions still count as invocations: 2 calls, 1 counted exception.
        assertEquals(2, InstrumentationUtil.getMethodMBean("ignoring.filter").getInvocationCount());
    }

    @Test
    void parameterizedNameGivesOneMBeanPerArgument() {
        // The placeholders take their argument values, so fetch("a", "ann") runs under
        // fetch.a.by.ann, and the two calls with "a" share one MBean.
        assertEquals("a", fetch("a", "ann"));
        fetch("a", "ann");
        fetch("b", "ann");

        final Map<String, Long> counts = InstrumentationUtil.getMethodMBeans("fetch").stream()
            .collect(Collectors.toMap(InstrumentedMethodMBean::getInstrumentedName, InstrumentedMethodMBean::getInvocationCount));
        assertEquals(Map.of("fetch.a.by.ann", 2L, "fetch.b.by.ann", 1L), counts);
    }

    @Test
    void computeKeyReplacesKnownPlaceholdersOnly() {
        // The map relates each parameter name to its position, so {id} reads values[0] and {user}
        // reads values[1].
        final Map<String, Integer> parameters = ParameterizedInstrumentedMethod.buildParameterMap(new String[] {"id", "user"});
        final Object[] values = {7, null};
        // A null argument is written as "null". An unknown placeholder such as {size} is left as
        // written, and so is an unclosed one such as {user. A template with no placeholders comes
        // back unchanged.
        assertEquals("get.7.null", ParameterizedInstrumentedMethod.computeKey("get.{id}.{user}", parameters, values));
        assertEquals("get.{size}.7", ParameterizedInstrumentedMethod.computeKey("get.{size}.{id}", parameters, values));
        assertEquals("get.7.{user", ParameterizedInstrumentedMethod.computeKey("get.{id}.{user", parameters, values));
        assertEquals("get", ParameterizedInstrumentedMethod.computeKey("get", Collections.emptyMap(), new Object[0]));
    }
}
