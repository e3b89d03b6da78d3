/*
 * Splits one query into windows of windowSize rows by appending LIMIT and OFFSET to it. One
 * controller per window is created lazily through the factory. The window range from topIndex to
 * bottomIndex is what the start and stop methods grow and shrink. Each window's cursor is stored
 * in its slot, and the stored cursors are merged into one MergeCursor for this object's listeners.
 * loadedIndex tracks the highest window that has delivered data, and offset refuses to create a
 * window more than one past it, so windows appear one at a time and in order. Public methods and
 * per-window callbacks all share this object's monitor.
 */
package com.fenrero.android.streamdata.internal;

import android.database.Cursor;
import android.database.MergeCursor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.streamdata.ContinuousQueryController;
import com.fenrero.android.streamdata.ContinuousQueryFactory;
import com.fenrero.android.streamdata.Query;
import com.fenrero.android.streamdata.WindowedContinuousQueryController;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * See {@link WindowedContinuousQueryController}.
 *
 */
public final class WindowedContinuousQueryImpl implements WindowedContinuousQueryController {

	/** The query. */
	private final Query query;

	/** The factory. */
	private final ContinuousQueryFactory factory;

	/** The window size. */
	private final Integer windowSize;

	/** The listeners. */
	private final Set<Callback> listeners;

	/** The controllers. */
	private final List<ContinuousQueryController> controllers;

	/** The cursors. */
	private final List<Cursor> cursors;

	/** The top index. */
	private int topIndex = 0;

	/** The bottom index. */
	private int bottomIndex = -1;

	/** The bottom index loaded */
	private int loadedIndex = -1;

	/**
	 * Instantiates a new windowed continuous query impl.
	 * 
	 * @param aContinuousQueryFactory the continuous query factory
	 * @param aQuery The query
	 * @param aWindowSize the window size
	 */
	public WindowedContinuousQueryImpl(ContinuousQueryFactory aContinuousQueryFactory, Query aQuery, Integer aWindowSize) {
		// Every argument must be non-null. A null argument throws NullPointerException before any
		// field is set.
		Preconditions.checkNotNull(aContinuousQueryFactory, "aContinuousQueryFactory cannot be null");
		Preconditions.checkNotNull(aQuery, "aQuerycannot be null");
		Preconditions.checkNotNull(aWindowSize, "aWindowSize be null");
		listeners = Collections.synchronizedSet(Sets.<Callback> newHashSet());
		controllers = Lists.newArrayList();
		cursors = Lists.newArrayList();

		factory = aContinuousQueryFactory;
		query = aQuery;
		windowSize = aWindowSize;
		// Window 0 is created but not started. Because bottomIndex is -1, the range is empty until
		// startBottom runs.
		offset(0);
	}

	/** {@inheritDoc} */
	public final Query getQuery() {
		return query;
	}

	/** {@inheritDoc} */
	public final synchronized void start() {
		// The range is inclusive. It is empty, and nothing starts, while bottomIndex is below
		// topIndex.
		for (int theIndex = topIndex; theIndex <= bottomIndex; theIndex++) {
			offset(theIndex).start();
		}
	}

	/** {@inheritDoc} */
	public final synchronized void stop() {
		for (int theIndex = topIndex; theIndex <= bottomIndex; theIndex++) {
			offset(theIndex).stop();
		}
	}

	/** {@inheritDoc} */
	public final synchronized boolean startBottom() {
		boolean theResult = true;
		// Adds the window just below the range only if it is at most one past the last loaded
		// window. For example, at first bottomIndex and loadedIndex are both -1, so window 0
		// starts. A second call then fails until window 0 delivers a cursor and loadedIndex
		// becomes 0.
		if (bottomIndex <= loadedIndex) {
			offset(++bottomIndex).start();
		} else {
			theResult = false;
		}
		return theResult;
	}

	/** {@inheritDoc} */
	public final synchronized boolean startTop() {
		boolean theResult = true;
		// Reopens the window just above the range. It fails once topIndex is 0.
		if (topIndex - 1 >= 0) {
			offset(--topIndex).start();
		} else {
			theResult = false;
		}
		return theResult;
	}

	/** {@inheritDoc} */
	public final synchronized boolean stopBottom() {
		boolean theResult = true;
		if (bottomIndex >= topIndex && bottomIndex >= 0) {
			// The post-decrement stops the current bottom window before the range shrinks. For
			// example, with top 0 and bottom 1, window 1 stops and bottom becomes 0.
			offset(bottomIndex--).stop();
		} else {
			theResult = false;
		}
		return theResult;
	}

	/** {@inheritDoc} */
	public final synchronized boolean stopTop() {
		boolean theResult = true;
		if (topIndex >= 0 && topIndex <= bottomIndex) {
			// The post-increment stops the current top window. Stopping the last window in the
			// range leaves topIndex equal to bottomIndex + 1, which is an empty range.
			offset(topIndex++).stop();
		} else {
			theResult = false;
		}
		return theResult;
	}

	/** {@inheritDoc} */
	public final synchronized ContinuousQueryController top() {
		ContinuousQueryController theResult = null;
		// Returns null when the range is empty.
		if (topIndex >= 0 && topIndex <= bottomIndex)
			theResult = offset(topIndex);
		return theResult;
	}

	/** {@inheritDoc} */
	public final synchronized ContinuousQueryController bottom() {
		ContinuousQueryController theResult = null;
		if (bottomIndex >= 0 && topIndex <= bottomIndex)
			theResult = offset(bottomIndex);
		return theResult;
	}

	/** {@inheritDoc} */
	public final synchronized ContinuousQueryController offset(final int aIndex) {
		Preconditions.checkArgument(aIndex >= 0, "aIndex must be equal or higher than 0");
		// A new window may be at most one past the last loaded window.
		Preconditions.checkState(aIndex <= loadedIndex + 1,
				"cannot initialize if previous index is not currently loaded");

		ContinuousQueryController theResult = null;
		// Windows are created only at index controllers.size(), so a controller's position in the
		// list is its window index.
		if (aIndex < controllers.size()) {
			theResult = controllers.get(aIndex);
		} else {
			// For example, with windowSize 20 and aIndex 2, the text " LIMIT 20 OFFSET 40" is
			// appended. The new Query then re-checks its parameter counts against the longer
			// string.
			String theQueryString = query.getQueryString() + " LIMIT " + windowSize + " OFFSET " + windowSize * aIndex;
			Query theQuery;
			if (query.getNamedParameters() == null && query.getPositionalParameters() == null) {
				theQuery = new Query(theQueryString);
			} else if (query.getNamedParameters() == null && query.getPositionalParameters() != null) {
				theQuery = new Query(theQueryString, query.getPositionalParameters());
			} else if (query.getNamedParameters() != null && query.getPositionalParameters() == null) {
				theQuery = new Query(theQueryString, query.getNamedParameters());
			} else {
				theQuery = new Query(theQueryString, query.getPositionalParameters(), query.getNamedParameters());
			}

			// The new controller is not started here. startBottom, startTop or start does that.
			theResult = factory.newContinuousQueryController(theQuery);
			// This listener keeps aIndex as the slot this window's cursor goes into.
			theResult.addListener(new ContinuousQueryController.Callback() {
				/** {@inheritDoc} */
				public final void continuousQuerySyncStatusChanged(final ContinuousQueryController aQueryController,
						final ContinuousQueryController.SyncStatus aStatus) {
					synchronized (WindowedContinuousQueryImpl.this) {
						// Callbacks run on the controller's thread and take this object's lock, as the
						// methods that change the windows do. A window that reset() dropped still reports
						// its STOPPED status afterwards; it is no longer one of these windows.
						if (!controllers.contains(aQueryController)) {
							return;
						}

						Iterator<Callback> iterator = listeners.iterator();
						while (iterator.hasNext()) {
							Callback theListener = iterator.next();
							theListener.continuousQuerySyncStatusChanged(WindowedContinuousQueryImpl.this,
									controllers.indexOf(aQueryController), aStatus);
						}
					}
				}

				/** {@inheritDoc} */
				public final void continuousQueryExceptionCaught(ContinuousQueryController aQueryController,
						ExceptionContainer anException) {
					synchronized (WindowedContinuousQueryImpl.this) {
						// Unlike the status callback, an exception from a window that reset()
						// dropped fails this check with IllegalStateException.
						Preconditions.checkState(controllers.contains(aQueryController), "aQueryController is unknown");

						Iterator<Callback> iterator = listeners.iterator();
						while (iterator.hasNext()) {
							Callback theListener = iterator.next();
							theListener.continuousQueryExceptionCaught(WindowedContinuousQueryImpl.this,
									controllers.indexOf(aQueryController), anException);
						}
					}
				}

				/** {@inheritDoc} */
				public final void continuousQueryDataChanged(ContinuousQueryController aQueryController, Cursor aCursor) {
					synchronized (WindowedContinuousQueryImpl.this) {
						Preconditions.checkState(controllers.contains(aQueryController), "aQueryController is unknown");
						// A null cursor is ignored: no slot changes and no listener is notified.
						if (aCursor != null) {
							// Window aIndex exists only after windows 0 to aIndex - 1 have
							// delivered, so cursors holds at least aIndex entries. An add
							// therefore lands at position aIndex, and a set replaces a previous
							// cursor there.
							if (aIndex >= cursors.size()) {
								cursors.add(aCursor);
							} else {
								cursors.set(aIndex, aCursor);
							}

							// Raising loadedIndex is what lets startBottom and offset move on to
							// the next window.
							if (aIndex > loadedIndex)
								loadedIndex = aIndex;

							// All stored cursors are merged in window order, including those of
							// windows stopped since they delivered.
							Cursor[] theCursors = cursors.toArray(new Cursor[cursors.size()]);
							MergeCursor theCursor = new MergeCursor(theCursors);

							Iterator<Callback> iterator = listeners.iterator();
							while (iterator.hasNext()) {
								Callback theListener = iterator.next();
								theListener.continuousQueryDataChanged(WindowedContinuousQueryImpl.this,
										controllers.indexOf(aQueryController), theCursor);
							}
						}
					}
				}
			});
			controllers.add(theResult);
		}
		return theResult;
	}

	/** {@inheritDoc} */
	public final synchronized void reset() {
		// Every created window is stopped, then the state is back to the one the constructor gives.
		for (ContinuousQueryController theController : controllers) {
			// Windows that are already stopped are skipped.
			if (theController.getStatus() != ContinuousQueryController.SyncStatus.STOPPED)
				theController.stop();
		}
		controllers.clear();
		cursors.clear();
		topIndex = 0;
		bottomIndex = -1;
		loadedIndex = -1;
		// Allowed because loadedIndex is back to -1, which permits index 0.
		offset(0);
	}

	/** {@inheritDoc} */
	public final synchronized boolean addListener(Callback aCallback) {
		Preconditions.checkNotNull(aCallback, "aCallback cannot be null");
		// Under this object's lock, which the callbacks hold while they iterate.
		return listeners.add(aCallback);
	}

	/** {@inheritDoc} */
	public final synchronized boolean removeListener(Callback aCallback) {
		Preconditions.checkNotNull(aCallback, "aCallback cannot be null");
		// Returns false if the callback was not registered.
		return listeners.remove(aCallback);
	}

}
