package com.fenrero.android.streamdata;

import android.database.Cursor;

import com.fenrero.android.exception.ExceptionContainer;

/**
 * The Interface ContinuousQueryController.
 * 
 * 
 */
public interface ContinuousQueryController {

	/**
	 * Retrieves the query of this controller.
	 * 
	 * @return the query
	 */
	Query getQuery();

	/**
	 * Starts the continuous query.
	 */
	void start();

	/**
	 * Stops the continuous query.
	 */
	void stop();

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
	 * Gets the current synchronization status of the controller.
	 * 
	 * @return the status
	 */
	SyncStatus getStatus();

	/**
	 * The status SyncStatus represents the synchronization sate of the controller
	 * 
	 */
	public enum SyncStatus {
		/** The query has been stopped. */
		STOPPED,
		/** The query is in sync. All data has been received and computed */
		IN_SYNC,
		/** The query is out of sync. At least one operation has not been computed */
		OUT_OF_SYNC;
	}

	/**
	 * The listener interface for receiving controller events. The class that is interested in processing events
	 * implements this interface.
	 */
	public interface Callback {

		/**
		 * Called whenever the sync status of the controller changes.
		 * 
		 * @param aQueryController the controller instance
		 * @param aStatus the status
		 */
		void continuousQuerySyncStatusChanged(ContinuousQueryController aQueryController, SyncStatus aStatus);

		/**
		 * Called when a query result is computed.
		 * 
		 * @param aQueryController the query controller
		 * @param aCursor the query result
		 */
		void continuousQueryDataChanged(ContinuousQueryController aQueryController, Cursor aCursor);

		/**
		 * Called when an exception is encountered by the controller.
		 * 
		 * @param aQueryController the query controller
		 * @param aContainer the exception
		 */
		void continuousQueryExceptionCaught(ContinuousQueryController aQueryController,
				ExceptionContainer aContainer);
	}

}
