/*
 * An activity that exercises each client feature once and writes every outcome as one text line. A
 * single TextView is the whole layout, and show appends to it. onCreate first registers one local
 * broadcast receiver for channel state, push registration and pushed messages. It then builds and
 * connects the channel, sends a chat message and an echo request, and starts a continuous query on
 * the same channel. Push registration comes last. onDestroy unregisters the receiver and closes
 * push, queries and channel in that order.
 */
package com.fenrero.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.fenrero.android.broadcast.ClientChannelIntent;
import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.ClientChannelFactory;
import com.fenrero.android.network.clientchannel.Message;
import com.fenrero.android.network.clientchannel.MessageListener;
import com.fenrero.android.network.request.Request;
import com.fenrero.android.network.request.RequestError;
import com.fenrero.android.network.request.RequestImpl;
import com.fenrero.android.notifmanager.registration.PushRegistrationManager;
import com.fenrero.android.notifmanager.registration.PushRegistrationManagerFactory;
import com.fenrero.android.notifmanager.registration.broadcast.PushRegistrationIntent;
import com.fenrero.android.streamdata.ContinuousQueryController;
import com.fenrero.android.streamdata.ContinuousQueryFactory;
import com.fenrero.android.streamdata.ContinuousQueryFactoryBuilder;
import com.fenrero.android.streamdata.Query;

/**
 * The example app: connects to the server of its assets, sends a chat message and an echo request,
 * follows a continuous query and registers for pushes, showing each result as a line of text.
 */
public class ExampleActivity extends Activity {

	/**
	 * Holds every line shown. It gets the id android.R.id.text1, which ExampleRunTest uses to find
	 * it.
	 */
	private TextView lines;
	private ClientChannel channel;
	private ContinuousQueryFactory queries;
	private PushRegistrationManager push;
	/**
	 * One receiver for three actions, told apart by intent class. LocalBroadcastManager hands over
	 * the sent Intent object itself, so instanceof works. Anything else is taken as the plain
	 * Intent of a pushed message.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent instanceof ClientChannelIntent) {
				show("channel " + ((ClientChannelIntent) intent).getClientChannelState());
			} else if (intent instanceof PushRegistrationIntent) {
				PushRegistrationIntent registration = (PushRegistrationIntent) intent;
				// Shows the id when there is one, otherwise the error code. For example: "push
				// registration SUCCESS reg-example-1".
				show("push registration " + registration.getPushRegistrationState() + " "
						+ (registration.getRegistrationId() != null ? registration.getRegistrationId() : registration.getErrorCode()));
			} else {
				show("pushed: " + intent.getStringExtra(ExamplePushReceiver.NOTIF_KEY_PUSH_MESSAGE));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lines = new TextView(this);
		lines.setId(android.R.id.text1);
		setContentView(lines);

		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		// Registered before the channel is built and connected, so state broadcasts sent from then
		// on are shown.
		broadcasts.registerReceiver(receiver, new IntentFilter(ClientChannelIntent.ACTION_CLIENT_CHANNEL_STATE_CHANGED));
		broadcasts.registerReceiver(receiver, new IntentFilter(PushRegistrationIntent.ACTION_PUSH_REGISTRATION));
		broadcasts.registerReceiver(receiver, new IntentFilter(ExamplePushReceiver.ACTION_PUSH_MESSAGE));

		channel = ClientChannelFactory.build("connection.properties", "mapping.properties", getApplicationContext());
		// Registered before connect. Messages of alias "chat" that come back are shown through
		// ChatMessage.toString, for example "example: hello".
		channel.registerMessageProcessor("chat", new MessageListener<ChatMessage>() {
			@Override
			public void messageReceived(Message<ChatMessage> message) {
				show("chat message back: " + message.getContent());
			}
		});
		channel.connect();
		channel.sendMessage("chat", new ChatMessage("example", "hello"));
		// Each of the three callbacks adds one line. A success shows the response code and
		// content, for example "code 0, ping".
		channel.sendRequest(new RequestImpl<String, String>("echo", "ping"), new Request.Callback<String, String>() {
			@Override
			public void requestDidSucceed(Request<String, String> request) {
				show("echo answered: code " + request.getCodeResponse() + ", " + request.getResponseContent());
			}

			@Override
			public void requestDidFailWithError(Request<String, String> request, RequestError error) {
				show("echo failed: " + error.getMessage());
			}

			@Override
			public void requestDidTimeout(Request<String, String> request) {
				show("echo timed out");
			}
		});

		// The continuous query factory runs over the already connected channel.
		queries = ContinuousQueryFactoryBuilder.build("example", getApplicationContext(), channel);
		ContinuousQueryController cities = queries.newContinuousQueryController(new Query(
				"SELECT NAME, COUNTRY FROM CITY ORDER BY ID"));
		cities.addListener(new ContinuousQueryController.Callback() {
			@Override
			public void continuousQuerySyncStatusChanged(ContinuousQueryController controller,
					ContinuousQueryController.SyncStatus status) {
				show("cities " + status);
			}

			@Override
			public void continuousQueryDataChanged(ContinuousQueryController controller, Cursor cursor) {
				// A null cursor adds no line. Otherwise the rows become one line of "NAME
				// (COUNTRY)" pairs in query order, for example "cities: Lyon (France) Porto
				// (Portugal)".
				if (cursor != null) {
					StringBuilder rows = new StringBuilder("cities:");
					while (cursor.moveToNext()) {
						rows.append(' ').append(cursor.getString(cursor.getColumnIndex("NAME")));
						rows.append(" (").append(cursor.getString(cursor.getColumnIndex("COUNTRY"))).append(')');
					}
					show(rows.toString());
				}
			}

			@Override
			public void continuousQueryExceptionCaught(ContinuousQueryController controller, ExceptionContainer error) {
				show("cities failed: " + error);
			}
		});
		// Started only after its listener is added.
		cities.start();

		push = PushRegistrationManagerFactory.build(getApplicationContext(), channel, "push.properties");
		// Throws UnsupportedOperationException when the device lacks the Google Services Framework
		// package, as PushRegistrationTest shows.
		push.startPushRegistrationProcess();
	}

	@Override
	protected void onDestroy() {
		// The receiver goes first, so no broadcast reaches show during teardown. Push and queries
		// are closed before the channel they were built on is disconnected.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		push.close();
		queries.close();
		channel.disconnect();
		super.onDestroy();
	}

	private void show(String line) {
		// Every line ends with "\n". ExampleRunTest looks for each expected line followed by it.
		lines.append(line + "\n");
	}
}
