/*
 * Runs one continuous query over a client channel that other controllers also use. start moves the
 * controller from STOPPED to OUT_OF_SYNC, attaches it to the registry, takes the query's bucket
 * from the BucketManager, subscribes to the changes, exception and stopped topics, listens for
 * channel state broadcasts, sends a start request and loads the bucket's stored rows. The first
 * matching response sets IN_SYNC, and each response's change set is applied to the bucket. stop
 * undoes this in reverse and detaches from the registry. Listener callbacks are posted to the
 * Handler built in the constructor.
 */
package com.fenrero.android.streamdata.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.fenrero.android.broadcast.ClientChannelIntent;
import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.log.Logger;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.Message;
import com.fenrero.android.network.clientchannel.MessageImpl;
import com.fenrero.android.network.clientchannel.MessageListener;
import com.fenrero.android.network.clientchannel.internal.InternalClientChannel;
import com.fenrero.android.network.clientchannel.internal.MessageSender;
import com.fenrero.android.network.clientchannel.internal.Subscription;
import com.fenrero.android.streamdata.ContinuousQueryController;
import com.fenrero.android.streamdata.ContinuousQueryError;
import com.fenrero.android.streamdata.Query;
import com.fenrero.android.streamdata.internal.operation.ChangeSet;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

final class QueryController
		implements
			ContinuousQueryController {

	/**
	 * The exception topic is shared, so only messages whose code equals this value reach
	 * handleException. Other codes are dropped without notice.
	 */
	protected static final Integer SYNC_ERROR_CODE = 21;

	/* Controlled elements */

	private final Query query;
	/**
	 * Identifier handed out by the factory. It tags start and stop requests, and it filters
	 * responses, errors and stop notices on topics that every controller on the channel shares.
	 */
	private final int queryIdentifier;

	private final InternalClientChannel clientChannel;

	/**
	 * The sender and the three subscriptions are created only in start. stop uses them, and stop
	 * cannot run before start because it needs a status other than STOPPED.
	 */
	private MessageSender<Object> sender;
	private Subscription<ContinuousResponse> changesChannel;
	private Subscription<ExceptionContainer> exceptionChannel;
	private Subscription<Integer> stoppedChannel;

	private final BucketManager bucketManager;
	/**
	 * Bucket.EMPTY while stopped. start replaces it with the manager's bucket for the query.
	 * handleResponse may replace it again when the server names a different bucket id.
	 */
	private Bucket bucket;

	/* Inner components */

	private final Context context;
	private final ControllerRegistry registry;

	/**
	 * Only iterated inside Runnables posted to handler, so callbacks run on that handler's thread.
	 */
	final Set<Callback> listeners;
	final Handler handler;
	
	private final ClientChannelReceiver channelStateReceiver;

	/* Inner members */

	SyncStatus status;

	protected QueryController(Context context, ControllerRegistry registry,
			BucketManager bucketManager, InternalClientChannel clientChannel,
			int queryIdentifier, Query query) {
		Preconditions.checkNotNull(context, "aBucketManager cannot be null");
		Preconditions.checkNotNull(registry,
				"aContinuousQueryManager cannot be null");
		Preconditions.checkNotNull(bucketManager,
				"aBucketManager cannot be null");
		Preconditions
				.checkNotNull(clientChannel, "aClientChannel cannot be null");
		Preconditions.checkNotNull(query, "aQuerycannot be null");

		// A Handler built without a Looper argument binds to the constructing thread's looper.
		// Every listener notification below runs there.
		this.handler = new Handler();
		this.context = context;
		this.registry = registry;
		this.bucketManager = bucketManager;
		this.clientChannel = clientChannel;
		this.queryIdentifier = queryIdentifier;
		this.query = query;

		// A new controller is STOPPED, which is the only state start accepts.
		this.status = SyncStatus.STOPPED;

		this.bucket = Bucket.EMPTY;

		this.listeners = Sets.newHashSet();
		
		this.channelStateReceiver = new ClientChannelReceiver();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fenrero.android.streamdata.ContinuousQueryController#addListener
	 * (com .fenrero.android.streamdata.ContinuousQueryController.Callback)
	 */
	@Override
	public final boolean addListener(Callback aCallback) {
		Preconditions.checkNotNull(aCallback, "aCallback cannot be null");
		return listeners.add(aCallback);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenrero.android.streamdata.ContinuousQueryController#
	 * removeListener
	 * (com.fenrero.android.streamdata.ContinuousQueryController.Callback)
	 */
	@Override
	public final boolean removeListener(Callback aCallback) {
		Preconditions.checkNotNull(aCallback, "aCallback cannot be null");
		return listeners.remove(aCallback);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenrero.android.streamdata.ContinuousQueryController#start()
	 */
	@Override
	public final void start() {
		// A second start without a stop fails here with IllegalStateException.
		Preconditions.checkState(this.status == SyncStatus.STOPPED,
				"Controller for query %s status is %s (!= STOPPED). Could not start.",
				query, this.status);

		Logger.d("CQController", "Start %s", query);

		// Status has to leave STOPPED before attach, because the registry rejects controllers
		// still in the STOPPED state.
		this.status = SyncStatus.OUT_OF_SYNC;

		this.registry.attach(this);

		// The bucket obtained here supplies the bucket id and revision sent by sendStartRequest
		// below.
		this.bucket = this.bucketManager.getBucket(this.query);
		Preconditions.checkNotNull(bucket, "bucket cannot be null");

		this.sender = this.clientChannel
				.createSender(ClientChannel.DeliveryMode.NOT_GUARANTEED_DELIVERY);

		// Topic names are fixed strings, so each listener must check the query identifier in the
		// payload.
		this.changesChannel = this.clientChannel.createSubscription("changes");
		this.changesChannel.setListener(new MessageListener<ContinuousResponse>() {

			@Override
			public final void messageReceived(
					Message<ContinuousResponse> aMessage) {
				Preconditions.checkNotNull(aMessage, "aMessage cannot be null");
				Preconditions.checkNotNull(aMessage.getContent(),
						"aMessage.getContent cannot be null");
				handleResponse(aMessage.getContent());
			}
		});

		this.exceptionChannel = this.clientChannel
				.createSubscription("exception");
		this.exceptionChannel
				.setListener(new MessageListener<ExceptionContainer>() {

					@Override
					public final void messageReceived(
							Message<ExceptionContainer> aMessage) {
						Preconditions.checkNotNull(aMessage,
								"aMessage cannot be null");
						Preconditions.checkNotNull(aMessage.getContent(),
								"aMessage.getContent cannot be null");
						// Filters on the error code first. handleException then filters on the
						// query identifier.
						if (aMessage.getContent().getCode() == SYNC_ERROR_CODE) {
							handleException(aMessage.getContent());
						}
					}
				});

		this.stoppedChannel = this.clientChannel
				.createSubscription("query" + ".stopped");
		this.stoppedChannel.setListener(new MessageListener<Integer>() {

			@Override
			public final void messageReceived(Message<Integer> aMessage) {
				Preconditions.checkNotNull(aMessage,
						"aMessage cannot be null");
				Preconditions.checkNotNull(aMessage.getContent(),
						"aMessage.getContent cannot be null");
				handleStopRequest(aMessage.getContent());
			}
		});
		
		// Channel state changes arrive as local broadcasts. CONNECTED re-sends the start request,
		// and DISCONNECTED or REJECTED drops the status to OUT_OF_SYNC.
		LocalBroadcastManager.getInstance(this.context)
				.registerReceiver(
						this.channelStateReceiver,
						new IntentFilter(
								"com.fenrero.android.network.clientchannel.ActionStateChanged"));

		// Sends nothing when the channel is down. In that case the CONNECTED broadcast triggers
		// the request later.
		this.sendStartRequest();

		// Delivers the stored rows to listeners. On completion it always reports OUT_OF_SYNC,
		// whatever the current status is.
		this.bucket.load(new Bucket.BucketCallback() {

			@Override
			public final void onCursor(final Cursor aCursor) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						for (final Callback aCallback : QueryController.this.listeners) {
							aCallback.continuousQueryDataChanged(
									QueryController.this, aCursor);
						}
					}
				});
			}

			@Override
			public final void onComplete() {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						for (final Callback aCallback : QueryController.this.listeners) {
							aCallback.continuousQuerySyncStatusChanged(
									QueryController.this, SyncStatus.OUT_OF_SYNC);
						}
					}
				});
			}

			@Override
			public final void onError(Throwable throwable) {
				handleError(throwable);
			}

		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenrero.android.streamdata.ContinuousQueryController#stop()
	 */
	@Override
	public final void stop() {
		// Stopping an already stopped controller throws IllegalStateException.
		Preconditions.checkState(this.status != SyncStatus.STOPPED,
				"Controller for query %s is already stopped.", query);
		Logger.d("CQController", "Stop %s", query);

		// The server is told to stop only when the channel is connected. Otherwise only local
		// teardown happens.
		if (this.clientChannel.isConnected()) {
			Message<Integer> aStopRequest = new MessageImpl<Integer>(
					"query" + ".stop",
					this.queryIdentifier);
			Logger.d("CQController", "Send %s", aStopRequest);
			this.sender.send(aStopRequest);
		}

		LocalBroadcastManager.getInstance(context).unregisterReceiver(channelStateReceiver);
		
		this.changesChannel.unsubscribe();
		this.exceptionChannel.unsubscribe();
		this.stoppedChannel.unsubscribe();

		// Set before detach, because the registry's detach requires STOPPED. It also makes late
		// responses and errors return early.
		this.status = SyncStatus.STOPPED;

		this.handler.post(new Runnable() {

			@Override
			public final void run() {
				for (Callback aCallback : QueryController.this.listeners) {
					aCallback.continuousQuerySyncStatusChanged(
							QueryController.this, SyncStatus.STOPPED);
				}
			}
		});

		// Detaching the last controller makes the registry purge the bucket manager. The bucket
		// reference is then dropped to EMPTY.
		this.registry.detach(this);

		this.bucket = Bucket.EMPTY;
	}

	/**
	 * Applies a continuous response received on the changes channel to the
	 * current bucket.
	 */
	protected final void handleResponse(
			final ContinuousResponse aContinuousResponse) {
		// Responses that arrive after stop are logged and ignored.
		if (status == SyncStatus.STOPPED) {
			Logger
					.v("CQController",
							"Received a response for a stopped query %s",
							aContinuousResponse);
			return;
		}

		Preconditions.checkNotNull(aContinuousResponse,
				"aContinuousResponse cannot be null");
		Preconditions.checkNotNull(aContinuousResponse.getIdentifier(),
				"bucketId associated to aContinuousResponse cannot be null");
		Preconditions.checkNotNull(aContinuousResponse.getChangeSet(),
				"changeSet associated to aContinuousResponse cannot be null");
		final Bucket aBucket = this.bucket;
		Preconditions.checkNotNull(aBucket, "bucket cannot be null");

		// The changes topic is shared. A response with another identifier only gets logged.
		if (aContinuousResponse.getIdentifier().equals(this.queryIdentifier)) {
			Logger.d("CQController", "Received %s", aContinuousResponse);
			final ChangeSet changeSet = aContinuousResponse.getChangeSet();
			try {

				boolean forceNotify = false;
				// This is the first response since start, a failure or a disconnect. It switches
				// to IN_SYNC and forces a status notification after the changes are applied.
				// Example: the local bucket id is "a" and the response says "b", so bucket "a" is
				// reset and a new bucket "b" is created.
				if (this.status == SyncStatus.OUT_OF_SYNC) {
					final String aBucketId = aContinuousResponse.getBucketId();
					Preconditions.checkArgument(
							StringUtils.isNotBlank(aBucketId),
							"aBucketId cannot be blank");
					Preconditions.checkNotNull(aBucket, "bucket cannot be null");
					this.status = SyncStatus.IN_SYNC;
					/*
					 * Replace the local bucket if the response refers to
					 * another one
					 */
					if (!aBucketId.equals(aBucket.getBucketId())) {
						// The old bucket is reset before the manager creates a replacement for the
						// server's bucket id.
						bucket = aBucket.reset();
						bucket = this.bucketManager.createBucket(query,
								aBucketId);
					}
					forceNotify = true;
				}

				// The ids must match from here on. If IN_SYNC receives a response for another
				// bucket, this throws. The catch below turns it into handleError, which resets the
				// bucket and sets OUT_OF_SYNC, so the next response rebuilds the bucket.
				Preconditions
						.checkState(
								this.bucket.getBucketId().equals(
										aContinuousResponse.getBucketId()),
								"Wrong Bucket ID! Response %s is not applicable to bucket %s",
								aContinuousResponse, bucket);

				// A final copy of forceNotify so the anonymous callback can read it.
				final boolean notifyStatus = forceNotify;
				Preconditions.checkNotNull(changeSet,
						"aChangeSet cannot be null");
				Preconditions.checkNotNull(this.bucket,
						"bucket cannot be null");
				this.bucket.applyChanges(changeSet, new Bucket.BucketCallback() {

					@Override
					public final void onCursor(final Cursor aCursor) {
						QueryController.this.handler.post(new Runnable() {

							@Override
							public final void run() {
								for (final Callback aCallback : QueryController.this.listeners) {
									aCallback.continuousQueryDataChanged(
											QueryController.this, aCursor);
								}
							}
						});

					}

					@Override
					public final void onComplete() {
						// Reads status when application completes, not when the response arrived,
						// so listeners get the status current at that moment.
						final SyncStatus aStatus = status;

						QueryController.this.handler.post(new Runnable() {

							@Override
							public final void run() {
								for (final Callback aCallback : QueryController.this.listeners) {
									if (notifyStatus) {
										aCallback
												.continuousQuerySyncStatusChanged(
														QueryController.this,
														aStatus);
									}

								}
							}
						});

					}

					@Override
					public final void onError(Throwable throwable) {
						handleError(throwable);
					}

				});

			} catch (Exception e) {
				// Any exception here, including failed preconditions, goes the same way as a
				// bucket error: the bucket is reset and listeners are told of the failure.
				this.handleError(e);
			}

		} else {
			Logger.d("CQController",
					"Not matching [%s] ContinuousResponse %s",
					this.queryIdentifier, aContinuousResponse);
		}
	}

	/**
	 * Handles a continuous query error sent by the server for this query.
	 */
	protected final void handleException(
			final ExceptionContainer aExceptionContainer) {
		Preconditions.checkNotNull(aExceptionContainer,
				"aExceptionContainer cannot be null");
		// A container without a ContinuousQueryError throws IllegalArgumentException from the
		// listener.
		Preconditions.checkArgument(
				aExceptionContainer.getContent() instanceof ContinuousQueryError,
				"aExceptionContainer must contain a ContinuousQueryError");

		// Errors for other queries on the same channel are ignored.
		if (((ContinuousQueryError) aExceptionContainer.getContent())
				.getIdentifier() == this.queryIdentifier) {
			this.notifyFailure(aExceptionContainer);
		}
	}

	/**
	 * Stops this controller when the server reports this query as stopped.
	 */
	protected final void handleStopRequest(final Integer aQueryIdentifier) {
		Preconditions.checkNotNull(aQueryIdentifier,
				"aExceptionContainer cannot be null");

		// The Integer is unboxed, so values are compared. A match runs the full stop, which itself
		// sends a stop request if the channel is connected.
		if (aQueryIdentifier == this.queryIdentifier) {
			this.stop();
		}
	}

	/**
	 * Builds the start request from the query, its identifier and the local bucket's id and
	 * revision. It is used both from start and again after a reconnect.
	 */
	private void sendStartRequest() {
		Preconditions.checkNotNull(this.bucket, "bucket cannot be null");

		if (this.clientChannel.isConnected()) {
			Message<PackagedContinuousQuery> aStartRequest = new MessageImpl<PackagedContinuousQuery>(
					"query" + ".start",
					new PackagedContinuousQuery(this.query, queryIdentifier,
							this.bucket.getBucketId(), this.bucket.getRevision()));
			Logger.d("CQController", "Send %s", aStartRequest);
			this.sender.send(aStartRequest);
		}
	}

	private void notifyFailure(final ExceptionContainer aExceptionContainer) {
		Logger.i("CQController", "Failure %s %s", query, aExceptionContainer);

		// Setting OUT_OF_SYNC makes the next matching response take the resync branch in
		// handleResponse.
		this.status = SyncStatus.OUT_OF_SYNC;
		this.handler.post(new Runnable() {

			@Override
			public final void run() {
				// Each listener gets the status change first and then the exception.
				for (Callback aCallback : QueryController.this.listeners) {
					aCallback.continuousQuerySyncStatusChanged(
							QueryController.this, SyncStatus.OUT_OF_SYNC);
					aCallback.continuousQueryExceptionCaught(
							QueryController.this, aExceptionContainer);
				}
			}
		});
	}

	private void handleError(final Throwable aThrowable) {
		// Errors reported by a bucket after stop are only logged.
		if (status == SyncStatus.STOPPED) {
			Logger
					.v("CQController",
							"Received an exception for a stopped query %s",
							aThrowable);
			return;
		}

		Preconditions.checkNotNull(this.bucket, "bucket cannot be null");

		// Errors built here carry code 300, unlike server errors, which reach this path only with
		// SYNC_ERROR_CODE. The message holds the throwable and this controller's toString.
		final int code = 300;
		final String aMessage = String.format("Exception %s caught on %s",
				aThrowable, this);

		final ExceptionContainer anExceptionContainer = new ExceptionContainer(
				code, aMessage);

		// The bucket is reset first, then listeners are notified and the status drops to
		// OUT_OF_SYNC.
		this.bucket.reset();
		this.notifyFailure(anExceptionContainer);
	}

	@Override
	public final String toString() {
		return "ContinuousQueryControllerImpl [query=" + query + ", status="
				+ status + "]";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenrero.android.streamdata.ContinuousQueryController#getQuery()
	 */
	@Override
	public final Query getQuery() {
		return query;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fenrero.android.streamdata.ContinuousQueryController#getStatus()
	 */
	@Override
	public final SyncStatus getStatus() {
		return status;
	}
	
	/**
	 * Receives the app's local channel state broadcasts while the controller is started. start
	 * registers it and stop unregisters it.
	 */
	private final class ClientChannelReceiver extends BroadcastReceiver {

		public ClientChannelReceiver() {
		}

		@Override
		public final void onReceive(final Context aContext, final Intent anIntent) {
			// Any intent of another type throws IllegalArgumentException here.
			Preconditions.checkArgument(anIntent instanceof ClientChannelIntent,
					"Unexpected intent type %s", anIntent.getClass().getName());
			final ClientChannelIntent aClientChannelIntent = (ClientChannelIntent) anIntent;
			
			// Process intent only if it is for current Controller.
			if(aClientChannelIntent.getClientChannel() == clientChannel) {
				// Several channels may broadcast the same action. The identity check on the line
				// above keeps only events from this controller's channel.
				switch (aClientChannelIntent.getClientChannelState()) {
				case CONNECTED: {
					Logger
							.d("CQController", "Channel is connected : restart continuous query %s", this.getOwner().query);
						// A start request is re-sent on reconnect only when the controller has not
						// been stopped.
						if (this.getOwner().status != SyncStatus.STOPPED) {
							this.getOwner().sendStartRequest();
						}
					}
					break;
				case REJECTED:
					/* Fall through */
				case DISCONNECTED: {
						Logger.d("CQController", "Channel is disconnected.");
						// A disconnect or rejection only marks OUT_OF_SYNC and notifies listeners.
						// The bucket is kept, so the next CONNECTED re-sends start with its id and
						// revision.
						this.getOwner().status = SyncStatus.OUT_OF_SYNC;
						
						this.getOwner().handler.post(new Runnable() {

							@Override
							public final void run() {
								for (Callback aCallback : ClientChannelReceiver.this.getQueryController().listeners) {
									aCallback.continuousQuerySyncStatusChanged(
											ClientChannelReceiver.this.getQueryController(), SyncStatus.OUT_OF_SYNC);
								}
							}
						});
					}
					break;
				// An opened session needs no action from this controller.
				case SESSION_OPENED: {
						// Ignore event : Not our concern in this context.					
					}
					break;

				// Any state not listed above throws IllegalStateException inside onReceive.
				default: {
					throw new IllegalStateException(String.format(
							"Unhandled client channel state %s",
							aClientChannelIntent.getClientChannelState()));
				}
				}
			}
		}

		/**
		 * Returns the enclosing controller, whose status and handler the cases above change.
		 */
		private QueryController getOwner() {
			return QueryController.this;
		}
		
		/**
		 * Returns the same enclosing controller. The posted Runnable uses it for its listener
		 * loop.
		 */
		final QueryController getQueryController() {
			return QueryController.this;
		}
	}
}
