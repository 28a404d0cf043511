package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class InstrumentationDisabledTest {
    static {
        // Read once, when the aspect is created on the first advised call.
        System.setProperty("com.elverel.instrumentation.enabled", "false");
    }

    @Instrumented("disabled.work")
    int work() {
        return 3;
    }

    @Test
    void disabledMethodsRunUnmeasured() {
        assertEquals(3, work());
        // When disabled, no MBean is created at all, so the lookup gives null rather than zero
        // counts.
        assertNull(InstrumentationUtil.getMethodMBean("disabled.work"));
    }
}
