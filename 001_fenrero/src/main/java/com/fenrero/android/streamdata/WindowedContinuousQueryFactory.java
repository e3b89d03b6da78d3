package com.fenrero.android.streamdata;

import com.fenrero.android.streamdata.internal.WindowedContinuousQueryImpl;

/**
 * A factory for creating WindowedContinuousQuery objects.
 */
public final class WindowedContinuousQueryFactory {
	/**
	 * Creates an instance of a {@link WindowedContinuousQueryController} from a {@link ContinuousQueryFactory}, a query
	 * and the size of the window. A window represents a logical page of a linear query.<br/>
	 * The windowed controller allows to load the bottom of the window and to clear its top.<br/>
	 * The windowed controller is actually a collection of QueryController where each controller instance holds from
	 * [index * size ; index * size + size[ of the result.
	 * 
	 * @param aContinuousQueryFactory the continuous query factory
	 * @param aQuery the query
	 * @param aWindowSize the window size
	 * @return the windowed continuous query controller
	 */
	public static WindowedContinuousQueryController build(ContinuousQueryFactory aContinuousQueryFactory, Query aQuery,
			int aWindowSize) {
		// Controller index i covers result rows [i * size, i * size + size), e.g. size 20 and
		// index 2 gives rows 40 to 59.
		return new WindowedContinuousQueryImpl(aContinuousQueryFactory, aQuery, aWindowSize);
	}
}
