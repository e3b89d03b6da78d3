package com.fenrero.android.streamdata;

import android.database.Cursor;

import com.fenrero.android.exception.ExceptionContainer;

/**
 * The Interface WindowedContinuousQueryController handles continuous query chunked in multiple parts.
 * 
 * 
 */
public interface WindowedContinuousQueryController {

	/**
	 * Retrieves the query of this controller.
	 * 
	 * @return the query
	 */
	Query getQuery();

	/**
	 * Starts the continuous query managed in a windowed basis.
	 */
	void start();

	/**
	 * Stops the continuous query managed in a windowed basis.
	 */
	void stop();

	/**
	 * Starts the bottom index of the window.
	 * 
	 * @return false if the bottom index is beyond the last loaded index, true otherwise.
	 */
	boolean startBottom();

	/**
	 * Starts the top index of the window.
	 * 
	 * @return false if the top index is 0, true otherwise.
	 */
	boolean startTop();

	/**
	 * Stops the bottom index of the window.
	 * 
	 * @return false if the bottom index is negative or lower than the top index, true otherwise.
	 */
	boolean stopBottom();

	/**
	 * Stops the top index of the window.
	 * 
	 * @return false if the top index is negative or higher than the bottom index, true otherwise.
	 */
	boolean stopTop();

	/**
	 * Retrieves the current top controller.
	 * 
	 * @return the top controller
	 */
	ContinuousQueryController top();

	/**
	 * Retrieves the current bottom controller.
	 * 
	 * @return the bottom controller
	 */
	ContinuousQueryController bottom();

	/**
	 * Retrieves the continuous query controller for the provided index.
	 * 
	 * @param aIndex the index
	 * @return the controller
	 */
	ContinuousQueryController offset(final int aIndex);

	/**
	 * Resets the current windowed continuous query controller.
	 */
	void reset();

	/**
	 * Adds a callback to the controller.
	 * 
	 * @param aCallback the callback
	 * @return true if the callback has been added, otherwise false
	 */
	boolean addListener(Callback aCallback);

	/**
	 * Removes a callback from the controller.
	 * 
	 * @param aCallback the callback
	 * @return true if the callback has been removed, otherwise false
	 */
	boolean removeListener(Callback aCallback);

	/**
	 * The callback interface of the controller.
	 */
	public interface Callback {

		/**
		 * Called whenever the sync status of a continuous query changes.
		 * 
		 * @param aControler the windowed continuous query controller
		 * @param anIndex the index
		 * @param aStatus the sync status
		 */
		void continuousQuerySyncStatusChanged(WindowedContinuousQueryController aControler, int anIndex,
				ContinuousQueryController.SyncStatus aStatus);

		/**
		 * Called whenever the data of a continuous changes.
		 * 
		 * @param aControler the windowed continuous query controller
		 * @param anIndex the index
		 * @param aCursor the cursor
		 */
		void continuousQueryDataChanged(WindowedContinuousQueryController aControler, int anIndex, Cursor aCursor);

		/**
		 * Called when an exception is encountered by a continuous query.
		 * 
		 * @param aControler the windowed continuous query controller
		 * @param anIndex the index
		 * @param aContainer the exception
		 */
		void continuousQueryExceptionCaught(WindowedContinuousQueryController aControler, int anIndex,
				ExceptionContainer aContainer);

	}
}
