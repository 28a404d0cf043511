package com.elverel.instrumentation;

import com.elverel.server.status.reporting.IStatusException;

import java.util.function.Predicate;

/**
 * <p>Predicate used to filter out Throwables that the methods specified through
 * {@link Instrumented#ignoredTableauExceptionSourcesFilterClass()} should ignore.</p>
 * <p>This class is the default value for {@link Instrumented#ignoredTableauExceptionSourcesFilterClass()}.</p>
 * <p>Please use any other classes that implement {@link Predicate<Throwable>} to implement
 * custom IgnoredTableauExceptionSourcesFilter predicates</p>
 */
public class IgnoreTableauExceptionSourceFilter implements Predicate<Throwable>{

	/**
	 * Matched case-insensitively against the exception's error source.
	 */
	String[] ignoredTableauExceptionSources;

	public IgnoreTableauExceptionSourceFilter(Object[] ignoredTableauExceptionSources){
		// The cast requires the runtime array to be a String array; any other array type fails
		// here with ClassCastException.
		this.ignoredTableauExceptionSources = (String[]) ignoredTableauExceptionSources;
	}

	/**
	 * Predicate used to filter out Throwables that the methods specified through
	 * {@link Instrumented#ignoredTableauExceptionSourcesFilterClass()} should ignore.
	 * This implementation will not consider an exception as failure if its
	 * {@link ServerStatusInfo#getTableauErrorSource()} is contained in the
	 * list of {@link Instrumented#ignoredTableauExceptionSources()}
	 *
	 * @param t The throwable to test.
	 * @return true if Throwable should be ignored, false otherwise
	 */
	@Override
	public boolean test(Throwable t){

	    // Only status exceptions carry an error source; every other Throwable is never ignored by
	    // this filter.
	    if (t instanceof IStatusException)
        {
            // Assumes the status info and its error source are non-null, otherwise this throws
            // NullPointerException.
            final String errorSource = ((IStatusException) t).getServerStatusInfo().getTableauErrorSource().toString();
            for (String ignoredSource : ignoredTableauExceptionSources) {
                if (ignoredSource.equalsIgnoreCase(errorSource)) {
                    return true;
                }
            }
        }

        return false;
	}
}
