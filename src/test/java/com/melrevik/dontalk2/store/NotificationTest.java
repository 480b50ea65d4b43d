/*
 * End-to-end tests of chat notifications for the signed-in account 1901. roomWithTaeo sets the
 * shared room field, and chatFrom and roomNotification read it, so it must run first.
 * serviceStarted keeps the service controller that the After method destroys. The first test
 * connects DontalkService to the push broker, backgrounds the app and publishes chats with a
 * separate Paho client. It checks the notification, pause-time suppression, the lock-screen popup
 * and that tapping opens the room. The second test covers the Firebase path: a refreshed token is
 * sent to the server once, and a data message both notifies and triggers a fetch of missed chats.
 */
package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;
import android.Manifest;

import com.melrevik.dontalk2.LastIndexInfo;
import com.melrevik.dontalk2.LastIndexModel;
import com.melrevik.dontalk2.MainActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkSettings;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.fcm.DontalkFirebaseInstanceIdService;
import com.melrevik.dontalk2.fcm.DontalkFirebaseMessagingService;
import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupmessage.PopupMessageActivity;
import com.melrevik.dontalk2.service.DontalkService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.Map;

public class NotificationTest extends StoreAppTest {
	String room;

	/**
	 * Hana's room with Taeo: the server's; where the server keeps no rooms (its chat part is not in it),
	 * the one an earlier session kept on the phone.
	 */
	void roomWithTaeo() {
		// First stores a room locally with alarms on and zero read indexes, so a service loading
		// its kept rooms finds it even when the server keeps none.
		room = "19001";
		Map<String, Object> m = new HashMap<>();
		m.put("roomidx", room);
		m.put("name", "1901.1902");
		m.put("roomalarm", true);
		ContentValues v = new ContentValues();
		new RoomInfo(m).onAddToDatabase(v);
		assertNotNull(app.getContentResolver().insert(TalkSettings.Rooms.CONTENT_URI_ROOMS, v));
		LastIndexModel.addItemToDatabase(app, new LastIndexInfo(room, 0, 0));

		AtomicReference<RoomInfo> made = new AtomicReference<>();
		AtomicBoolean answered = new AtomicBoolean();
		// The callback may answer with a null room, so answered records that a reply came and made
		// may stay empty. In that case the locally kept room is used.
		ChatRoomsManager.inst(app).reqGetRoomInfoWithUsers(app, new ArrayList<>(List.of("1902")), (r, ok) -> {
			made.set(r);
			answered.set(true);
		});
		waitFor("the room", answered::get);
		if (made.get() != null) room = made.get().getRoomIdx();
	}

	/** The app is started and connects to the push server, then goes to the background. */
	DontalkService startedThenBackground() throws Exception {
		ServiceController<DontalkService> service = serviceStarted();
		ActivityController<MainMenuActivity> main = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// Each poll feeds any service start the app queued since the last poll into the same
		// controller as command 2, until the push client exists and reports itself connected.
		waitFor("the push connection", () -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedService()) != null) service.withIntent(i).startCommand(0, 2);
			return service.get().sampleClient != null && service.get().sampleClient._isConnected();
		});
		// Pausing and stopping the only activity puts the app in the background before any chat
		// arrives.
		main.pause().stop();
		return service.get();
	}

	ServiceController<DontalkService> service;

	// the process ends: its push connection goes
	@After
	public void stopService() {
		// Destroying the service drops its broker connection, so the next test's service starts
		// without it.
		if (service != null) service.destroy();
	}

	// the service MyApplication starts with the process, as the system runs it: it reads the kept rooms
	ServiceController<DontalkService> serviceStarted() throws Exception {
		// Builds the service from the start intent the application queued, as command 1.
		service = Robolectric.buildService(DontalkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// mIsDBLoaded is private, so it is read by reflection and polled until the service reports
		// its rooms loaded.
		Field loaded = DontalkService.class.getDeclaredField("mIsDBLoaded");
		loaded.setAccessible(true);
		waitFor("the service's data", () -> {
			try {
				return loaded.getBoolean(service.get());
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return service;
	}

	// what the server publishes to a member when someone in the room sends a chat
	void chatFrom(String sender, long idx, String text) throws Exception {
		// A client id made unique with nanoTime keeps successive relays from colliding at the
		// broker, which would drop an earlier client sharing an id.
		MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "test-relay-" + System.nanoTime(), new MemoryPersistence());
		client.connect();
		// The JSON is built by concatenation with the text unescaped, so test texts must not
		// contain quotes or backslashes.
		String chat = "{\"chat\":{\"roomidx\":\"" + room + "\",\"idx\":" + idx + ",\"sender\":\"" + sender + "\",\"type\":\"text\",\"text\":\"" + text
				+ "\",\"time\":" + System.currentTimeMillis() + "}}";
		// Published to the account's own topic at QoS 1, not retained, so a later subscriber does
		// not receive it again.
		client.publish("uidx/1901", chat.getBytes(StandardCharsets.UTF_8), 1, false);
		client.disconnect();
		client.close();
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	Notification roomNotification() {
		for (StatusBarNotification n : notifications().getActiveNotifications()) {
			// The notification id comes from the room index through the app's own generator, so
			// room must parse as an int.
			if (n.getId() == MyNotificationManager.generateNotificationId(Integer.parseInt(room))) return n.getNotification();
		}
		return null;
	}

	static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void aChatInTheBackgroundShowsANotificationThatOpensTheRoom() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		roomWithTaeo();
		startedThenBackground();
		chatFrom("1902", 1, "Hello Hana");
		waitFor("the notification", () -> roomNotification() != null);
		Notification n = roomNotification();
		assertEquals("Taeo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello Hana", text(n));
		assertEquals(MyNotificationManager.NOTIFICATION_GROUP_ID, n.getGroup());
		assertEquals(MyNotificationManager.getNotificationSound(app, "a01_dontalk"), n.sound);
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
		assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

		// paused alarms: the chat comes in, no notification
		ManageSetting.inst().setAlarmPauseTimeMinute(app, System.currentTimeMillis() / 60000 + 60);
		chatFrom("1902", 2, "Are you there?");
		// With no new notification to wait for, the test waits for the chat to reach the room
		// manager instead; the notification still shows the first text.
		waitFor("the second chat", () -> ChatRoomsManager.inst(app).getLastChatForRoomIdx(room) != null
				&& ChatRoomsManager.inst(app).getLastChatForRoomIdx(room).getIdx() == 2);
		assertEquals("Hello Hana", text(roomNotification()));
		// -1 clears the pause before the next case.
		ManageSetting.inst().setAlarmPauseTimeMinute(app, -1);

		// the screen is off: the notification and the popup over the lock screen
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		chatFrom("1902", 3, "Good night");
		// peek leaves the popup intent queued, so nextStarted can take it afterwards.
		waitFor("the popup", () -> "Good night".equals(text(roomNotification())) && peekStarted() != null);
		Intent popupIntent = nextStarted();
		assertEquals(PopupMessageActivity.class.getName(), popupIntent.getComponent().getClassName());
		PopupMessageActivity popup = Robolectric.buildActivity(PopupMessageActivity.class, popupIntent).setup().get();
		assertEquals("Good night", ((TextView) popup.findViewById(R.id.tv_dontalk_message_popup_message)).getText().toString());
		// The detail button hands the room to the service through its open-room action.
		click(popup.findViewById(R.id.tv_dontalk_message_popup_detail));
		assertEquals(DontalkService.DONTALK_INTENT_ACTION_OPEN_ROOM, nextStarted().getAction());

		// tapping the notification opens the room
		Intent tapped = shadowOf(roomNotification().contentIntent).getSavedIntent();
		// The permissions are granted first so MainActivity goes through to the room instead of
		// stopping to ask for them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		Robolectric.buildActivity(MainActivity.class, tapped).setup();
		Intent opened = nextStarted();
		assertEquals(ChatRoomActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(room, opened.getStringExtra("roomidx"));
	}

	Intent peekStarted() {
		return shadowOf(app).peekNextStartedActivity();
	}

	@Test
	public void theTokenGoesToTheServerAndAnFcmMessageNotifiesAndFetchesTheMissedChats() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		roomWithTaeo();

		// Firebase made a token: it goes to the server once
		int sent = requests("REQ /app/ updateDeviceToken");
		Robolectric.buildService(DontalkFirebaseInstanceIdService.class).create().get().onTokenRefresh();
		String token = FirebaseInstanceId.getInstance().getToken();
		waitFor("the token sent", () -> token.equals(ManageSetting.inst().getFirebaseToken(app)));
		assertEquals(sent + 1, requests("REQ /app/ updateDeviceToken"));

		// a data message wakes the app while no connection to the push server is up
		serviceStarted();
		// started as a foreground service in the background, it goes to the foreground as the system asks, then on without a notification
		assertTrue(shadowOf(service.get()).getLastForegroundNotificationId() != 0);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		Map<String, String> data = new HashMap<>();
		data.put("message", "[Taeo]Hi from FCM");
		data.put("sendername", "Taeo");
		data.put("type", "text");
		// loc holds the kind, the room, the chat index and the sender, as strings.
		data.put("loc", "[\"chat\",\"" + room + "\",\"4\",\"1902\"]");
		int asked = requests("REQ /app/ getRoomChats");
		// handed to the service the system resolves for FCM's messages
		android.content.pm.ResolveInfo fcm = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
		assertEquals(DontalkFirebaseMessagingService.class.getName(), fcm.serviceInfo.name);
		// a message without data (a plain notification while the app is open) is passed by
		Robolectric.buildService(DontalkFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(new HashMap<>()));
		// Each message goes to a newly created service instance.
		Robolectric.buildService(DontalkFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		waitFor("the notification", () -> roomNotification() != null);
		assertEquals("Taeo", roomNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hi from FCM", text(roomNotification()));
		// The missed chats are fetched after the notification, so the request count is polled
		// until it rises.
		waitFor("the missed chats asked for", () -> requests("REQ /app/ getRoomChats") > asked);
	}
}
