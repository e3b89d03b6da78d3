package com.fenrero.android.streamdata.internal;

import android.database.Cursor;

import com.fenrero.android.streamdata.internal.operation.ChangeSet;

/**
 * Interface for a bucket.
 */
public interface Bucket {

	/**
	 * Returns the bucket ID as a string.
	 * 
	 * @return this bucket's ID
	 */
	public String getBucketId();

	/**
	 * Returns the revision as an integer.
	 * 
	 * @return this bucket's revision
	 */
	public int getRevision();

	/**
	 * Loads the bucket's data through a callback mechanism.
	 * 
	 * @param aCallback the callback receiving the loaded data
	 */
	public void load(BucketCallback aCallback);

	/**
	 * Applies the changes contained in {@code aChangeSet} to this bucket.
	 * 
	 * @param aChangeSet the change set
	 * @param aCallback the aCallback
	 */
	public void applyChanges(ChangeSet aChangeSet, BucketCallback aCallback);

	/**
	 * Resets this bucket.
	 * 
	 * @return the resulting bucket
	 */
	public Bucket reset();

	/**
	 * The callback for the bucket.
	 */
	public interface BucketCallback {

		/**
		 * Called with a cursor on bucket loading.
		 * @param aCursor the loaded cursor
		 */
		void onCursor(final Cursor aCursor);

		/**
		 * Called at the end of bucket loading.
		 */
		void onComplete();

		/**
		 * Called whenever an error occurs while loading the bucket.
		 * @param aThrowable the throwable
		 */
		void onError(final Throwable aThrowable);
	}

	/**
	 * Constant representation of a bucket with no data.
	 */
	public static final Bucket EMPTY = new Bucket() {
		/** The NO_REVISION. */
		private static final int NO_REVISION = -1;

		/** {@inheritDoc} */
		public final int getRevision() {
			// Revision -1 marks no data, below any real revision.
			return NO_REVISION;
		}

		/** {@inheritDoc} */
		public final String getBucketId() {
			return "";
		}

		/** {@inheritDoc} */
		public final void load(BucketCallback aCallback) {
			// An empty bucket reports one null cursor and completes, so callbacks must accept a
			// null cursor.
			aCallback.onCursor((Cursor) null);
			aCallback.onComplete();
		}

		/** {@inheritDoc} */
		public final void applyChanges(ChangeSet aChangeSet, BucketCallback anApplyChangeSetCallback) {
			// The empty bucket cannot take changes; callers reset or replace it first.
			throw new UnsupportedOperationException("Cannot apply changes to empty bucket");
		}

		/** {@inheritDoc} */
		public final Bucket reset() {
			// Resetting the empty bucket keeps the same shared instance.
			return EMPTY;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public final String toString() {
			return "EMPTY BUCKET";
		}
	};
}
