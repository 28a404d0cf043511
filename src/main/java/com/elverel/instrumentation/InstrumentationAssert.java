/*
 * Static checks for unit tests walk the methods each given class declares itself and throw
 * AssertionError at the first violation. One check requires every method bearing a given
 * annotation to also carry @Instrumented with a name not already seen among all the classes passed
 * in. The other requires @Instrumented on every public, non-abstract, non-static method, without
 * checking names.
 */
package com.elverel.instrumentation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * InstrumentationAssert provides assertions available to junit unit tests.
 */
public final class InstrumentationAssert {
    private InstrumentationAssert() {

    }

    /**
     * Assert that all methods that have given annotation are also annotated @Instrumented. Additionally, require
     * that all instrumentation names are unique.
     * @param annotationClass assert methods annotated with this annotation
     * @param targetClasses classes apply assertion to
     */
    public static void assertAnnotatedMethodsAreInstrumented(
            final Class<? extends Annotation> annotationClass, final Class<?>... targetClasses) {

        // Shared across all target classes, so reusing a name in two different classes also fails
        // the check.
        final Set<String> names = new HashSet<String>();
        for(final Class<?> targetClass : targetClasses) {
            // getDeclaredMethods returns only methods the class declares itself, so inherited
            // methods are not checked.
            for(final Method m : targetClass.getDeclaredMethods()) {
                if(m.getAnnotation(annotationClass) == null) {
                    continue;
                }

                final Instrumented instrumented = m.getAnnotation(Instrumented.class);
                assertNotNull(m.getDeclaringClass().getName() + "." + m.getName() +
                        " is not annotated with @Instrumented", instrumented);

                final String name = instrumented.value();
                assertFalse("Duplicate instrumented name:" + name + " found in " +
                        m.getDeclaringClass().getName() + "." + m.getName(), names.contains(name));
                names.add(name);
            }
        }
    }

    public static void assertPublicMethodsAreInstrumented(final Class<?>... targetClasses) {
        for(final Class<?> targetClass : targetClasses) {
            Arrays.stream(targetClass.getDeclaredMethods())
                    .filter(InstrumentationAssert::isNonAbstractPublicInstance)
                    .forEach(m -> assertNotNull(m.getDeclaringClass().getName() + "." + m.getName() +
                                    " is not annotated with @Instrumented", m.getAnnotation(Instrumented.class)));
        }
    }

    private static boolean isNonAbstractPublicInstance(final Method m) {
        // Masks three modifier bits and accepts only when PUBLIC alone remains. For example, a
        // public static method leaves PUBLIC|STATIC and is rejected, as is a package-private one,
        // which leaves zero.
        return (m.getModifiers() & (Modifier.PUBLIC | Modifier.ABSTRACT | Modifier.STATIC)) == Modifier.PUBLIC;
    }

    private static void assertNotNull(final String message, final Object object) {
        if(object == null) {
            throw new AssertionError(message);
        }
    }

    private static void assertFalse(final String message, boolean condition) {
        if(condition) {
            throw new AssertionError(message);
        }
    }
}
