package com.fenrero.android.streamdata;

/**
 * The Interface ContinuousQueryFactory is responsible to generate ContinuousQueryController.
 * 
 * 
 */
public interface ContinuousQueryFactory {

	/**
	 * Constructs a new continuous query controller based on the provided query.
	 * 
	 * @param aQuery the query
	 * @return the continuous query controller
	 */
	ContinuousQueryController newContinuousQueryController(final Query aQuery);

	/**
	 * Closes the factory.
	 */
	void close();

}
