package com.elverel.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Predicate;

/**
 * Marks a method for instrumentation. When this annotation is used successfully, an object describing
 * the method invocations is registered in the JMX planes.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Instrumented {
    /** A name fragment to use when registering with JMX **/
    String value();
    /** An array of {@link ServerStatusInfo#getTableauErrorSource()} to ignore when raising exceptions **/
    String[] ignoredTableauExceptionSources() default { "" };
    /** a {@link Predicate} object to filter ServerStatusInfo#getTableauErrorSource() that should not cause a failure**/
    Class<? extends Predicate<Throwable>> ignoredTableauExceptionSourcesFilterClass() default IgnoreTableauExceptionSourceFilter.class;
    /** a {@link Predicate} object to filter Exceptions that should not cause a failure**/
    Class<? extends Predicate<Throwable>> ignoredExceptionsFilterClass() default IgnoreNoExceptionFilter.class;
}
