package com.elverel.instrumentation;

import java.util.function.Predicate;

/**
 * <p>Predicate used to filter out Throwables that the methods specified through
 * {@link Instrumented#ignoredExceptionsFilterClass()} should ignore.</p>
 * <p>This class is the default value for {@link Instrumented#ignoredExceptionsFilterClass()}.</p>
 * <p>Please use any other classes that implement {@link Predicate<Throwable>} to implement
 * custom ExceptionFilters predicates</p>
 */
public class IgnoreNoExceptionFilter implements Predicate<Throwable>{

	/**
	 * Predicate used to filter out Throwables that the methods specified through
	 * {@link Instrumented#ignoredExceptionsFilterClass()} should ignore.
	 * This implementation always returns false.
	 *
	 * @param t The throwable to test.
	 * @return true if Throwable should be ignored, false otherwise
	 */
	@Override
	public boolean test(Throwable t){
		// Never ignores anything, so every thrown Throwable counts as a failure under this
		// default.
		return false;
	}
}
