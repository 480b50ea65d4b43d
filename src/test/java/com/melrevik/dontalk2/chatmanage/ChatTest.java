package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.TalkProvider;
import com.melrevik.dontalk2.service.DontalkService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Chat tests: the app signed in as one account, its DontalkService created the way the system runs what
 * MyApplication and MainMenuActivity start, and other accounts' phones played by plain MQTT clients on mosquitto.
 */
public abstract class ChatTest extends AppTest {
	protected ServiceController<DontalkService> service;
	protected ActivityController<MainMenuActivity> main;
	protected final List<Phone> phones = new ArrayList<>();
	/**
	 * A log of the service intents delivered, used only in the failure message when MQTT never
	 * comes up.
	 */
	final List<String> delivered = new ArrayList<>();

	/** Signs in, starts the service and the main screen, and delivers the service intents until MQTT is up. */
	protected MainMenuActivity startApp(String id, String password) {
		// MyApplication queued a start of DontalkService when the app was created. The service is
		// built from that exact intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("MyApplication starts DontalkService", started);
		startService(started);
		signIn(id, password);
		return openMain();
	}

	/** The app's process ends and starts again, still signed in: the same files, new singletons, service and screens. */
	protected MainMenuActivity restartApp() throws Exception {
		stopApp();
		// New singletons with the same files, as in a new process. The provider is built again
		// over those files.
		resetSingletons();
		Robolectric.buildContentProvider(TalkProvider.class).create(TalkProvider.AUTHORITY);
		// Old broadcasts are cleared so the wait in openMain needs a RECEIVED_CHAT from the new
		// service, not one left over from before.
		shadowOf(app).clearBroadcastIntents();
		startService(new Intent(app, DontalkService.class));
		return openMain();
	}

	void startService(Intent started) {
		// Start id 1 is used here. Intents delivered later all use 2.
		service = Robolectric.buildService(DontalkService.class, started).create().startCommand(0, 1);
		waitFor("the service read its data", () -> {
			try {
				// The private load flag is read by reflection. If the field is renamed, the wait
				// fails with an AssertionError instead of passing.
				Field loaded = DontalkService.class.getDeclaredField("mIsDBLoaded");
				loaded.setAccessible(true);
				return loaded.getBoolean(service.get());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Both loops after the wait have empty bodies. Each call removes one queued start, so the
	 * loops end once the tutorial's starts are discarded.
	 */
	MainMenuActivity openMain() {
		main = Robolectric.buildActivity(MainMenuActivity.class).setup();
		try {
			// connected, subscribed, and the rooms read from the server once (the service then tells the screens)
			waitFor("MQTT connected", () -> {
				// Robolectric does not run the startService calls the app queues. They are handed
				// to the service on every poll.
				deliverServiceIntents();
				// Connected alone is not enough: the service must also have broadcast a received
				// chat after its first read of the rooms.
				return service.get().sampleClient != null && service.get().sampleClient._isConnected()
						&& shadowOf(app).getBroadcastIntents().stream()
								.anyMatch(b -> DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT.equals(b.getAction()));
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", service intents delivered: " + delivered, e);
		}
		// the first-run tutorial the main screen opens is passed by
		while (shadowOf(main.get()).getNextStartedActivityForResult() != null) ;
		while (shadowOf(app).getNextStartedActivity() != null) ;
		return main.get();
	}

	protected void deliverServiceIntents() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Only starts aimed at DontalkService are delivered. Others are still taken off the
			// queue and dropped.
			if (i.getComponent() != null && DontalkService.class.getName().equals(i.getComponent().getClassName())) {
				delivered.add(i.getAction() + " " + i.getStringExtra("url"));
				service.withIntent(i).startCommand(0, 2);
			}
		}
	}

	/** The activity the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("started " + cls.getSimpleName(), i);
		if (!cls.getName().equals(i.getComponent().getClassName())) throw new AssertionError("started " + i);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Hands the result of a finished activity back to the one that started it for a result. */
	protected static void returnResult(Activity from, Activity finished) {
		assertTrue(finished.isFinishing());
		// The caller must have started an activity for a result. That request is consumed here.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** The room of these users and me, as the app gets it from the server (made when new). */
	protected String roomWith(String... users) {
		AtomicReference<RoomInfo> room = new AtomicReference<>();
		// The callback's ok flag is ignored. The wait ends on any non-null room.
		ChatRoomsManager.inst(app).reqGetRoomInfoWithUsers(app, new ArrayList<>(Arrays.asList(users)), (r, ok) -> room.set(r));
		waitFor("the room", () -> room.get() != null);
		// the user comes back to the main screen: its lists are read again
		main.pause().resume();
		return room.get().getRoomIdx();
	}

	/** Opens a room the way the user does: the Chats tab, a tap on its row. */
	protected ChatRoomActivity openRoom(MainMenuActivity home, String roomIdx) {
		// The title comes from the manager, so it matches the text shown in the list row.
		String title = ChatRoomsManager.inst(app).roomtitleForRooms(app, ChatRoomsManager.inst(app).getRoomInfo(roomIdx));
		click(home.findViewById(R.id.ll_dontalk_main_activity_tab_chats));
		View list = home.findViewById(R.id.lvRooms);
		waitFor("the room in the list", () -> find(list, title) != null);
		tapText(list, title);
		ChatRoomActivity room = next(home, ChatRoomActivity.class);
		// Told it has window focus, as a shown window would be.
		room.onWindowFocusChanged(true);
		return room;
	}

	/** The app asks for permissions: its notice is accepted and the system's request allowed. */
	protected void allowPermissions(Activity activity) {
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(android.R.string.ok));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// A new int array is all zeros, which is PERMISSION_GRANTED for every permission.
		int[] granted = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		// Runs whatever the permission result posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static TalkInfo last(ChatRoomActivity room) {
		// The last chat held by the room. This throws when the room holds no chats.
		return room.mChats.get(room.mChats.size() - 1);
	}

	@After
	public void stopPhones() throws Exception {
		for (Phone p : phones) p.close();
		stopApp();
	}

	void stopApp() throws Exception {
		if (main != null) {
			main.pause().stop().destroy();
			main = null;
		}
		// The instance is kept before destroy so that its client can still be polled.
		if (service != null) {
			DontalkService s = service.get();
			service.destroy();
			service = null;
			// Polls every 20 ms for up to 5 s for the client to drop, then returns anyway.
			long end = System.currentTimeMillis() + 5000;
			while (s.sampleClient != null && s.sampleClient._isConnected() && System.currentTimeMillis() < end) Thread.sleep(20);
		}
	}

	protected Phone phone(String useridx) throws Exception {
		Phone p = new Phone(useridx);
		phones.add(p);
		return p;
	}

	/** Another account's phone: hears its uidx/ topic and publishes chats to ridx/<room> as PostMessage does. */
	protected static class Phone implements AutoCloseable {
		final String idx;
		final MqttClient client;
		public final List<Map<String, Object>> heard = Collections.synchronizedList(new ArrayList<>());

		Phone(String idx) throws Exception {
			this.idx = idx;
			// nanoTime keeps client ids unique. An MQTT broker drops an existing connection when
			// another client connects with the same id.
			client = new MqttClient("tcp://127.0.0.1:1883", "phone" + idx + "_" + System.nanoTime(), new MemoryPersistence());
			client.connect();
			// QoS 1. Only the payload's "chat" object is kept.
			client.subscribe("uidx/" + idx, 1, (topic, m) -> {
				Map<String, Object> payload = new Gson().fromJson(new String(m.getPayload(), StandardCharsets.UTF_8),
						new TypeToken<Map<String, Object>>() {}.getType());
				heard.add((Map<String, Object>) payload.get("chat"));
			});
		}

		public void send(String roomIdx, String text) throws Exception {
			send(roomIdx, text, Map.of());
		}

		public void send(String roomIdx, String text, Map<String, Object> more) throws Exception {
			// The defaults are a fresh ckey per send and idx 0. The mutable copy lets `more`
			// override any of them, including type and ckey.
			Map<String, Object> chat = new HashMap<>(Map.of("type", "text", "text", text, "sender", idx, "roomidx", roomIdx,
					"ckey", idx + "_" + System.nanoTime(), "idx", 0));
			chat.putAll(more);
			// QoS 1, not retained.
			client.publish("ridx/" + roomIdx, new Gson().toJson(chat).getBytes(StandardCharsets.UTF_8), 1, false);
		}

		/** Signs this account in and opens a room with these users, as its app does (getRoomInfoWithUsers); the room's idx. */
		@SuppressWarnings("unchecked")
		public String openRoom(String id, String password, String... users) throws Exception {
			// The "certi" from the sign-in answer becomes the certiKey of the room request.
			Map<String, Object> me = (Map<String, Object>) api(Map.of("command", "dontalkLogin", "id", id, "password", password)).get("myUserInfo");
			Map<String, Object> room = api(Map.of("command", "getRoomInfoWithUsers", "certiKey", me.get("certi"), "users", List.of(users)));
			return (String) ((Map<String, Object>) room.get("room")).get("roomidx");
		}

		public Map<String, Object> heardText(String text) {
			// Iterating a synchronizedList needs its lock, because the MQTT callback thread adds
			// to it concurrently.
			synchronized (heard) {
				for (Map<String, Object> c : heard) {
					if (text.equals(c.get("text"))) return c;
				}
			}
			return null;
		}

		@Override
		public void close() throws Exception {
			// Disconnect only when connected. Close always.
			if (client.isConnected()) client.disconnect();
			client.close();
		}
	}
}
