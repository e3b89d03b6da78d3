package com.fenrero.android.streamdata;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Adapts sync status changes into timeout tracking; one single-threaded scheduler per instance
 * runs didTimeout on its own thread, not the caller's.
 */
public abstract class ContinuousQueryCallback implements ContinuousQueryController.Callback {

	/** The default start timeout. Set to 20s. */
	public static final int DEFAULT_START_TIMEOUT = 20000;
	/** The default out of sync timeout. Set to 30s. */
	public static final int DEFAULT_OUT_OF_SYNC_TIMEOUT = 30000;

	/** The start timeout. */
	private final int startTimeout;
	/** The out of sync timeout. */
	private final int outOfSyncTimeout;
	/** The executor. */
	private final ScheduledThreadPoolExecutor executor;
	/** The timeout future. */
	private ScheduledFuture<?> timeoutFuture;

	/**
	 * Instantiates a new continuous query callback with default timeout settings.
	 */
	public ContinuousQueryCallback() {
		// Defaults are in milliseconds: 20000 ms for the first out-of-sync period and 30000 ms for
		// later ones.
		this(DEFAULT_START_TIMEOUT, DEFAULT_OUT_OF_SYNC_TIMEOUT);
	}

	/**
	 * Instantiates a new continuous query callback with custom timeout settings.
	 *
	 * @param aStartTimeout the start timeout
	 * @param anOutOfSyncTimeOut the out of sync time out
	 */
	public ContinuousQueryCallback(int aStartTimeout, int anOutOfSyncTimeOut) {
		this.startTimeout = aStartTimeout;
		this.outOfSyncTimeout = anOutOfSyncTimeOut;
		// One core thread, so timeout tasks run one after another; it ends a second after the last
		// pending timeout, and a later one starts it again.
		this.executor = new ScheduledThreadPoolExecutor(1);
		this.executor.setKeepAliveTime(1, TimeUnit.SECONDS);
		this.executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.fenrero.android.streamdata.ContinuousQueryController.Callback#continuousQuerySyncStatusChanged(com.fenrero.android.streamdata.ContinuousQueryController,
	 *      com.fenrero.android.streamdata.ContinuousQueryController.SyncStatus)
	 */
	public void continuousQuerySyncStatusChanged(ContinuousQueryController aQueryController,
			ContinuousQueryController.SyncStatus aStatus) {
		switch (aStatus) {
			case IN_SYNC : {
				if (timeoutFuture != null) {
					// Cancel without interrupting, so a didTimeout already running is allowed to
					// finish.
					timeoutFuture.cancel(false);
				}
				isSync();
				break;
			}
			case OUT_OF_SYNC : {
				// The start timeout applies only while no timeout has ever been scheduled; after
				// the first OUT_OF_SYNC every later one uses the out-of-sync timeout, even after
				// IN_SYNC or STOPPED.
				int theTimeout = timeoutFuture == null ? startTimeout : outOfSyncTimeout;
				// A pending timeout is replaced, so two OUT_OF_SYNC events in a row leave one.
				if (timeoutFuture != null) {
					timeoutFuture.cancel(false);
				}
				timeoutFuture = executor.schedule(new Runnable() {
					public final void run() {
						didTimeout();
					}
				}, theTimeout, TimeUnit.MILLISECONDS);
				isOutOfSync();
				break;
			}
			case STOPPED : {
				if (timeoutFuture != null) {
					timeoutFuture.cancel(false);
				}
				didStop();
				break;
			}
		}
	}

	/**
	 * Called when the continuous query is in sync.
	 * 
	 */
	public abstract void isSync();

	/**
	 * Called when the continuous query is out of sync.
	 * 
	 */
	public abstract void isOutOfSync();

	/**
	 * Called when the query times out.
	 */
	public abstract void didTimeout();

	/**
	 * Called when the query is stopped.
	 */
	public abstract void didStop();
}
