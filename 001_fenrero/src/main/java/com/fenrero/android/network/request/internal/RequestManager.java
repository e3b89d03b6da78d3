/*
 * Tracks outgoing requests from sending to completion. sendRequest assigns an id, schedules a
 * timeout, stores the entry in pendingRequests and sends a "request" message. Replies arrive on
 * the "response" subscription and errors on the "exception" subscription, and each is looked up by
 * id. Whichever of reply, error or timeout first claims the scheduled future decides which
 * callback, if any, runs. A timeout fires on a single-thread executor and is posted to handler's
 * thread before handleTimeout touches the map.
 */
package com.fenrero.android.network.request.internal;

import android.os.Handler;

import com.google.common.base.Preconditions;
import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.log.Logger;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.Message;
import com.fenrero.android.network.clientchannel.MessageImpl;
import com.fenrero.android.network.clientchannel.MessageListener;
import com.fenrero.android.network.clientchannel.internal.InternalClientChannel;
import com.fenrero.android.network.clientchannel.internal.MessageSender;
import com.fenrero.android.network.clientchannel.internal.Subscription;
import com.fenrero.android.network.request.Request;
import com.fenrero.android.network.request.RequestError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * Deals with {@link Request}'s life cycle. {@link Request}'s are queued one by one, and can managed there callback. {@link Request} can be canceled at any time.
 *
 */
public final class RequestManager implements RequestDispatcher
{
    /**
     * Built with no Looper argument, so it posts to the Looper of the constructing thread, and
     * construction on a thread without a Looper throws. RequestTimeoutTask posts through it, so
     * handleTimeout always runs on that thread.
     */
    final Handler handler;

    private final MessageSender<PackagedRequest> requestSender;
    private final Subscription<PackagedResponse> responseReceiver;
    private final Subscription<ExceptionContainer> exceptionReceiver;

    /**
     * Keyed by request id. sendRequest adds an entry. handleTimeout removes it, as does a reply or
     * error that managed to cancel the timeout first.
     */
    private final Map<Integer, QueuedRequest<?, ?>> pendingRequests;

    /**
     * Time out scheduler.
     */
    private final ScheduledThreadPoolExecutor executor;

    /**
     * {@link Request}'s default time out.
     */
    private final long defaultTimeout;

    /**
     * Identifier generator.
     */
    private final AtomicInteger identifierCounter;

    /**
     * used in server response to identify exception as response to a request that
     * has been sent.
     */
    protected static final Integer requestErrorCode = 20;

    /**
     * Delivery mode used by request manager.
     */
    private final ClientChannel.DeliveryMode deliveryMode;

    /**
     * Create new RequestManager with the given parameters.
     *
     * @param aClientChannel
     * @param aDeliveryMode
     */
    public RequestManager(InternalClientChannel aClientChannel, ClientChannel.DeliveryMode aDeliveryMode)
    {
        super();
        Preconditions.checkNotNull(aClientChannel, "aClientChannel cannot be null");
        // The sender is bound to this delivery mode, but sendRequest passes its own mode to
        // sendWithDelivery on every call.
        this.requestSender = aClientChannel.createSender(aDeliveryMode);
        this.responseReceiver = aClientChannel.createSubscription("response");
        this.exceptionReceiver = aClientChannel.createSubscription("exception");
        this.defaultTimeout = 20000L;
        this.deliveryMode = aDeliveryMode;
        this.identifierCounter = new AtomicInteger(0);
        this.pendingRequests = new HashMap<Integer, QueuedRequest<?, ?>>();
        // A single thread is enough because each timeout task only posts to handler and returns at
        // once.
        this.executor = new ScheduledThreadPoolExecutor(1);
        this.handler = new Handler();

        // Messages whose type is not "response" are rejected with IllegalArgumentException before
        // handleResponse reads their content.
        this.responseReceiver.setListener(new MessageListener<PackagedResponse>()
        {
            public final void messageReceived(Message<PackagedResponse> message)
            {
                Preconditions.checkNotNull(message);
                Preconditions.checkArgument(message.getType().equals("response"), String.format("Unsupported message type. RequesetManager cannot process message of type %s)", message.getType()));
                handleResponse(message);
            }
        });

        // Same guard for the error channel: only "exception" messages reach handleException.
        this.exceptionReceiver.setListener(new MessageListener<ExceptionContainer>()
        {
            public final void messageReceived(Message<ExceptionContainer> message)
            {
                Preconditions.checkNotNull(message);
                Preconditions.checkArgument(message.getType().equals("exception"), String.format("Unsupported message type. RequesetManager cannot process message of type %s)", message.getType()));
                handleException(message);
            }
        });
    }

    /**
     * Send a request with the given delivery mode. Once a response is received the callback will be called.
     * @param aRequest
     * @param aCallback
     * @param aTimeout
     * @param deliveryMode
     * @param ttl
     * @return An identifier defined for this request.
     */
    @Override
    public final <Q, R> int sendRequest(final Request<Q, R> aRequest, final Request.Callback<Q, R> aCallback, final long aTimeout, final ClientChannel.DeliveryMode deliveryMode,
            final long ttl)
    {
        Preconditions.checkNotNull(aRequest, "aRequest cannot be null");
        Preconditions.checkNotNull(deliveryMode, "aDeliveryMode cannot be null");
        Preconditions.checkNotNull(aTimeout, "aTimeout cannot be null");
        Preconditions.checkNotNull(ttl, "aTtl cannot be null");

        // The counter starts at 0 and incrementAndGet returns the new value, so the first id is 1
        // and the next is 2. The same id travels in the PackagedRequest so that replies and errors
        // can be matched back.
        final int requestId = this.identifierCounter.incrementAndGet();

        RequestTimeoutTask task = new RequestTimeoutTask(this, requestId);

        // Only the id, type and content go on the wire. The caller's Request object stays local in
        // the QueuedRequest, which later receives the response fields.
        PackagedRequest packagedRequest = new PackagedRequest(requestId, aRequest.getType(), aRequest.getContent());
        Message<PackagedRequest> messageRequest = new MessageImpl<PackagedRequest>("request", packagedRequest);

        // Scheduling comes first because QueuedRequest requires the future. For example, aTimeout
        // 5000 runs RequestTimeoutTask about 5000 ms later on the executor thread, and it then
        // posts handleTimeout to handler.
        ScheduledFuture<?> future = this.executor.schedule(task, aTimeout, TimeUnit.MILLISECONDS);
        QueuedRequest<Q, R> queuedRequest = new QueuedRequest<Q, R>(requestId, aRequest, aCallback, future);
        // The entry is in the map before the message reaches the sender, so a reply can be matched
        // as soon as one can exist.
        this.pendingRequests.put(requestId, queuedRequest);
        this.requestSender.sendWithDelivery(messageRequest, deliveryMode, ttl);

        // The caller keeps this id to pass to cancelRequest.
        return requestId;
    }

    /**
     * Marks the request with the identifier returned by sendRequest as expired.
     *
     * @param aIdentificationNumber
     */
    @Override
    public final void cancelRequest(final int aIdentificationNumber)
    {
        // An unknown id, such as one already completed or never issued, is only logged.
        final QueuedRequest<?, ?> queuedRequest = this.pendingRequests.get(aIdentificationNumber);
        if (queuedRequest == null)
        {
            Logger.d("RequestManager", "Cannot find queued request with identifier %s in pendingRequestsList", aIdentificationNumber);
            return;
        }
        // The entry, its scheduled timeout and the sent message are left in place. The flag only
        // makes later reply, error or timeout handling skip the callback, and whichever of those
        // runs first removes the entry.
        queuedRequest.markExpired();
    }

    /**
     * Removes the timed out request from the pending list and, unless it was cancelled, informs the callback that the request timed out.
     *
     * @param aIdentificationNumber
     */
    final void handleTimeout(int aIdentificationNumber)
    {
        // The entry is removed whether or not it is flagged. This also clears entries whose reply
        // or error lost the race, because those paths leave the entry for this method.
        final QueuedRequest<?, ?> queuedRequest = this.pendingRequests.remove(aIdentificationNumber);
        if (queuedRequest == null)
        {
            Logger.d("RequestManager", "Cannot find timed out queued request with identifier %s in pendingRequestsList", aIdentificationNumber);
            return;
        }
        // A cancelled request ends silently here. Otherwise a non-null callback gets
        // requestDidTimeout, with no response content or code set by this manager.
        if (!queuedRequest.isExpired())
        {
            Logger.d("RequestManager", "Request with identifier %s timed out.", aIdentificationNumber);
            // The request and callback come from the same QueuedRequest and share its Q and R, so
            // viewing both as Object types lets the callback be invoked without knowing them.
            @SuppressWarnings("unchecked")
            final Request<Object, Object> request = (Request<Object, Object>) queuedRequest.getRequest();
            @SuppressWarnings("unchecked")
            final Request.Callback<Object, Object> callback = (Request.Callback<Object, Object>) queuedRequest.getCallback();
            if (callback != null)
            {
                callback.requestDidTimeout(request);
            }
        }
    }

    /**
     * Fill request result from response and trigger corresponding callback.
     *
     * @param aMessage
     */
    protected final void handleResponse(Message<PackagedResponse> aMessage)
    {
        Preconditions.checkNotNull(aMessage);

        final PackagedResponse packagedResponse = aMessage.getContent();
        final int identifier = packagedResponse.getIdentifier();

        Logger.d("RequestManager", "Response received for identificationNumber = %s", identifier);

        // Each id completes only once, whether by reply, error or timeout; no further callback
        // runs for it.
        final QueuedRequest<?, ?> queuedRequest = this.pendingRequests.get(identifier);

        // A missing entry means the id was never issued, or timeout handling or an earlier reply
        // or error already removed it.
        if (queuedRequest == null)
        {
            Logger.d("RequestManager", "Got an answer for an unknown request (time out ?)");
            return;
        }

        // If the timeout task has already started or finished, the timeout path owns the outcome:
        // the entry is left to it and this reply is dropped.
        final boolean cancelledRequest = queuedRequest.cancelTimeout();
        // cancel returns true only if the timeout task had not started. Only then does this path
        // take over the entry and remove it.
        if (cancelledRequest)
        {
            this.pendingRequests.remove(identifier);
        }
        // Three outcomes. If the timeout was not cancelled, the reply is dropped and handleTimeout
        // reports instead. If it was cancelled and the request is flagged, the entry is gone and
        // no callback runs. If it was cancelled and not flagged, the request is filled and
        // requestDidSucceed runs.
        if (!cancelledRequest || queuedRequest.isExpired())
        {
            if (!cancelledRequest)
            {
                Logger.d("RequestManager", "Got an answer for expired request id=%s", queuedRequest.getIdentifier());
            }
            return;
        }
        @SuppressWarnings("unchecked")
        final Request<Object, Object> request = (Request<Object, Object>) queuedRequest.getRequest();
        // Content and code are copied onto the caller's Request before the callback, so
        // requestDidSucceed can read them through getResponseContent and getCodeResponse.
        request.setResponseContent(packagedResponse.getContent());
        request.setResponseCode(packagedResponse.getCode());

        @SuppressWarnings("unchecked")
        final Request.Callback<Object, Object> callback = (Request.Callback<Object, Object>) queuedRequest.getCallback();

        // A null callback is allowed; the request still receives its response fields.
        if (callback != null)
        {
            callback.requestDidSucceed(request);
        }
    }

    /**
     * Notify registered callback that requested failed.
     *
     * @param aMessage
     */
    protected final void handleException(Message<ExceptionContainer> aMessage)
    {
        Preconditions.checkNotNull(aMessage);

        ExceptionContainer exceptionContainer = aMessage.getContent();
        Logger.w("RequestManager", "An exception occured code=%s, content=%s", exceptionContainer.getCode(), exceptionContainer.getContent());

        // Only containers whose code equals requestErrorCode (20) are matched to a request.
        // Integer.equals compares values, so a container with code 20 holding a RequestError for
        // id 7 fails request 7.
        if (RequestManager.requestErrorCode.equals(exceptionContainer.getCode()))
        {
            // Under that code, any content other than a RequestError throws IllegalStateException
            // instead of being ignored.
            Preconditions.checkState(exceptionContainer.getContent() instanceof RequestError, "Request error must be instance of RequestError");
            RequestError requestError = (RequestError) exceptionContainer.getContent();
            handleException(requestError);
        }
        else
        {
            Logger.w("RequestManager", "Error message has code " + exceptionContainer.getCode() + ", not the reserved request code " + RequestManager.requestErrorCode + ". Error ignored by request manager.");
        }
    }

    /**
     * Notify registered callback that requested failed.
     *
     * @param aRequestError
     */
    private <Q, R> void handleException(RequestError aRequestError)
    {
        Preconditions.checkNotNull(aRequestError);

        // The id inside the RequestError is the only link to the pending request, so an error must
        // carry the id that was sent in the PackagedRequest.
        final int identifier = aRequestError.getIdentifier();
        final QueuedRequest<?, ?> queuedRequest = this.pendingRequests.get(identifier);

        if (queuedRequest == null)
        {
            Logger.d("RequestManager", "Got an answer for an unknown request (time out ?)");
            return;
        }

        // This follows the same ownership rule as handleResponse. If the timeout task has already
        // started, this error is dropped and handleTimeout reports a timeout instead.
        final boolean cancelledRequest = queuedRequest.cancelTimeout();
        if (cancelledRequest)
        {
            this.pendingRequests.remove(identifier);
        }
        if (!cancelledRequest || queuedRequest.isExpired())
        {

            if (!cancelledRequest)
            {
                Logger.d("RequestManager", "Got an answer for expired request id=%s", queuedRequest.getIdentifier());
            }
            return;
        }
        // Unlike the reply path, the request's response content and code are not set here; the
        // error reaches the callback only as its second argument.
        @SuppressWarnings("unchecked")
        final Request<Q, R> request = (Request<Q, R>) queuedRequest.getRequest();

        @SuppressWarnings("unchecked")
        final Request.Callback<Q, R> callback = (Request.Callback<Q, R>) queuedRequest.getCallback();

        if (callback != null)
        {
            callback.requestDidFailWithError(request, aRequestError);
        }
    }
}
