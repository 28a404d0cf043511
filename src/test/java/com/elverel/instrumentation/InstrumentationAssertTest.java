/*
 * Tests InstrumentationAssert on small fixture classes. InstrumentedService passes both the
 * marker-annotation check and the public-method check. MissingInstrumentation, DuplicateName
 * paired with InstrumentedService, and PublicNotInstrumented must each fail with an
 * AssertionError.
 */
package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.jupiter.api.Test;

class InstrumentationAssertTest {
    /**
     * RUNTIME retention is needed so the assertion can find the marker through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Endpoint {
    }

    static class InstrumentedService {
        @Endpoint @Instrumented("service.get")
        public void get() {
        }

        @Endpoint @Instrumented("service.put")
        public void put() {
        }

        /**
         * helper is public but not instrumented, yet the public-method assertion passes on this
         * class, so that assertion accepts it.
         */
        public static void helper() {
        }

        void internal() {
        }
    }

    static class MissingInstrumentation {
        @Endpoint
        void get() {
        }
    }

    /**
     * On its own this class is valid. It fails only when checked together with
     * InstrumentedService, so duplicate names are detected across all the classes passed in.
     */
    static class DuplicateName {
        @Endpoint @Instrumented("service.get")
        void get() {
        }
    }

    static class PublicNotInstrumented {
        public void get() {
        }
    }

    @Test
    void assertionsPassForInstrumentedMethods() {
        InstrumentationAssert.assertAnnotatedMethodsAreInstrumented(Endpoint.class, InstrumentedService.class);
        InstrumentationAssert.assertPublicMethodsAreInstrumented(InstrumentedService.class);
    }

    @Test
    void assertionsFailAsDocumented() {
        assertThrows(AssertionError.class,
            () -> InstrumentationAssert.assertAnnotatedMethodsAreInstrumented(Endpoint.class, MissingInstrumentation.class));
        final AssertionError duplicate = assertThrows(AssertionError.class,
            () -> InstrumentationAssert.assertAnnotatedMethodsAreInstrumented(Endpoint.class, InstrumentedService.class, DuplicateName.class));
        // The message names the colliding instrumented name.
        assertTrue(duplicate.getMessage().startsWith("Duplicate instrumented name:service.get"));
        assertThrows(AssertionError.class, () -> InstrumentationAssert.assertPublicMethodsAreInstrumented(PublicNotInstrumented.class));
    }
}
