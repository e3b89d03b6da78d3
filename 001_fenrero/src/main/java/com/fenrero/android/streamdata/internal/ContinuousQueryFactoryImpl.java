package com.fenrero.android.streamdata.internal;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.fenrero.android.log.Logger;
import com.fenrero.android.network.clientchannel.internal.InternalClientChannel;
import com.fenrero.android.streamdata.ContinuousQueryController;
import com.fenrero.android.streamdata.ContinuousQueryFactory;
import com.fenrero.android.streamdata.Query;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link ContinuousQueryFactory} implementation.
 * <p>
 * All {@link ContinuousQueryController} instances created from the factory
 * share the same client channel.
 */
public final class ContinuousQueryFactoryImpl
		implements
			ContinuousQueryFactory,
			ControllerRegistry {

	/**
	 * Shared by every controller from this factory; purged once the last running controller
	 * detaches.
	 */
	private final BucketManager bucketManager;

	/* Modifiable elements */

	private final AtomicInteger idCounter;
	/**
	 * Keyed by query, so only one running controller per equal query is allowed at a time; a
	 * second controller for the same query fails in attach().
	 */
	private final Map<Query, ContinuousQueryController> controllers;

	/* Modifiable elements protection */

	private final Lock lock;

	/* Injected controlled updatable elements */

	private final Context context;
	private final InternalClientChannel clientChannel;

	/**
	 * Create a {@link ContinuousQueryFactory} instance.
	 * 
	 * @param aDatabaseName
	 *            Name of the database where client cache will stored its
	 *            continuous query results. Cannot be <code>null</code>.
	 * @param aMaxDatabaseSize
	 *            The maximum size of the database.
	 * @param anApplicationContext
	 *            A context that is the one of current Android application.
	 *            Cannot be <code>null</code>.
	 * @param aClientChannel
	 *            The client channel linked to this factory. All controllers
	 *            created from this factory will speak over this channel.
	 *            Cannot be <code>null</code>.
	 */
	public ContinuousQueryFactoryImpl(final String aDatabaseName,
			final long aMaxDatabaseSize, final Context anApplicationContext,
			final InternalClientChannel aClientChannel) {
		this(aDatabaseName, anApplicationContext, aClientChannel,
				new BucketManagerImpl(aDatabaseName, aMaxDatabaseSize,
						anApplicationContext));
	}

	/**
	 * Constructor that should not be exposed.
	 */
	private ContinuousQueryFactoryImpl(final String aDatabaseName,
			final Context anApplicationContext,
			final InternalClientChannel aClientChannel,
			final BucketManager bucketManager) {
		Preconditions.checkNotNull(aDatabaseName,
				"aDatabaseName cannot be null");
		Preconditions.checkNotNull(anApplicationContext,
				"anApplicationContext cannot be null");
		Preconditions.checkNotNull(aClientChannel,
				"aClientChannel cannot be null");
		Preconditions.checkNotNull(bucketManager,
				"aBucketManager cannot be null");

		// Identifiers start at 1 and are never reused during this factory's lifetime, so responses
		// meant for an old controller cannot match a new one.
		this.idCounter = new AtomicInteger(1);

		this.controllers = Maps.newHashMap();
		this.bucketManager = bucketManager;
		this.context = anApplicationContext;
		this.clientChannel = aClientChannel;
		this.lock = new ReentrantLock();
	}

	/**
	 * Close this {@link ContinuousQueryFactory}, stopping all attached
	 * controllers and closing the bucket manager.
	 */
	@Override
	public final void close() {
		// Each stop detaches its controller, hence the copy.
		for (ContinuousQueryController theController : Lists.newArrayList(this.controllers.values())) {
			theController.stop();
		}
		this.bucketManager.close();
		this.controllers.clear();
	}

	/**
	 * Create a {@link ContinuousQueryController} from the given continuous
	 * query.
	 * <p>
	 * The controller only manages this particular instance of Continuous Query.
	 * To have several instances of the same query, several controllers must be
	 * managed.
	 * 
	 * @param aContinuousQuery
	 *            The continuous query to manipulate via the new controller.
	 *            Cannot be <code>null</code>.
	 * @return A {@link ContinuousQueryController} instance that can be use for
	 *         this only query.
	 */
	@Override
	public final ContinuousQueryController newContinuousQueryController(
			final Query aContinuousQuery) {
		Preconditions.checkNotNull(aContinuousQuery,
				"aQuery cannot be null");
		// Numbers are handed out when a controller is created, not when it starts, so creating a
		// controller and never starting it still uses up a number.
		int queryIdentifier = idCounter.getAndIncrement();
		return new QueryController(this.context, this, this.bucketManager,
				this.clientChannel, queryIdentifier, aContinuousQuery);
	}

	@Override
	public final synchronized void attach(final ContinuousQueryController aController) {
		Preconditions.checkNotNull(aController,
				"aQueryController cannot be null");
		// Attach and detach hold this factory's monitor, so checks and changes of the map are one
		// step.
		Preconditions.checkArgument(
				!controllers.containsKey(aController.getQuery()),
				"%s is already attached to %s. Cannot be started twice.",
				aController.getQuery(), aController);
		// A controller is registered only after leaving STOPPED, which its start() arranges before
		// calling here.
		Preconditions
				.checkArgument(
						aController.getStatus() != ContinuousQueryController.SyncStatus.STOPPED,
						"Cannot register a controller that is in STOPPED state.",
						aController.getStatus());

		lock.lock();
		try {
			controllers.put(aController.getQuery(), aController);
			Logger.d("CQManager", "%s registered for query %s", aController,
					aController.getQuery());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final synchronized void detach(final ContinuousQueryController aController) {
		Preconditions.checkNotNull(aController,
				"aQueryController cannot be null");
		Preconditions.checkArgument(
				controllers.containsValue(aController),
				"Unknown query controller %s. Cannot unregister", aController);
		Preconditions
				.checkArgument(
						aController.getStatus() == ContinuousQueryController.SyncStatus.STOPPED,
						"Cannot unregister a controller that is in %s state. Should be STOPPED",
						aController.getStatus());

		// Removal happens by query key, so it removes whatever controller is mapped to that query.
		controllers.remove(aController.getQuery());
		Logger.d("CQManager", "%s unregistered", aController);

		// Purging only when no query is running keeps the rows of active controllers from being
		// cleared.
		if (controllers.isEmpty()) {
			lock.lock();
			try {
				bucketManager.purge();
			} finally {
				lock.unlock();
			}
		} else {
			Logger.v("CQManager", "Cannot purge now : CQ are running");
		}
	}

}
