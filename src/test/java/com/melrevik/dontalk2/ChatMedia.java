package com.melrevik.dontalk2;

import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Test helpers for chat media: a room the phone already knows, what is published into it, the S3 / CDN objects. */
public class ChatMedia {

	/** A room in the phone's chat database (as a sign-in would have left it), loaded into ChatRoomsManager. */
	public static RoomInfo room(Context app, String roomIdx, String... members) {
		RoomInfo room = new RoomInfo(new Gson().fromJson("{\"roomidx\":\"" + roomIdx + "\",\"name\":\"" + String.join(".", members)
				+ "\",\"roomType\":0,\"server\":{\"topic\":\"ridx/" + roomIdx + "\",\"mqtthost\":\"127.0.0.1\",\"mqttport\":1883}}",
				new TypeToken<Map<String, Object>>() {}.getType()));
		ContentValues v = new ContentValues();
		room.onAddToDatabase(v);
		// A null URI means the row was not stored. Failing here stops the test before
		// loadRoomsInfo runs without the room.
		assertNotNull(app.getContentResolver().insert(TalkSettings.Rooms.CONTENT_URI_ROOMS, v));
		AtomicBoolean loaded = new AtomicBoolean();
		// Loading finishes in the background. The callback only raises the flag, and waitFor polls
		// it.
		ChatRoomsManager.inst(app).loadRoomsInfo(app, ok -> loaded.set(true));
		MediaTest.waitFor("rooms", loaded::get);
		return ChatRoomsManager.inst(app).getRoomInfo(roomIdx);
	}

	/** Listens to what is published into a room's topic on mosquitto (as the chat server does). */
	public static class Topic implements AutoCloseable {
		/**
		 * Paho adds to this from its callback thread while the test thread reads it, hence a
		 * copy-on-write list.
		 */
		public final List<Map<String, Object>> heard = new CopyOnWriteArrayList<>();
		final MqttClient client;

		public Topic(String topic) throws Exception {
			// The nanoTime suffix gives each listener its own client id, so a second listener does
			// not make the broker drop the first.
			client = new MqttClient("tcp://127.0.0.1:1883", "media-test-" + System.nanoTime(), new MemoryPersistence());
			client.connect();
			// QoS 1. Every payload must be a JSON object; anything else makes the callback throw.
			client.subscribe(topic, 1, (t, m) -> heard.add(new Gson().fromJson(new String(m.getPayload(), StandardCharsets.UTF_8),
					new TypeToken<Map<String, Object>>() {}.getType())));
		}

		@Override
		public void close() throws Exception {
			client.disconnect();
			client.close();
		}
	}

	/** The object at a URL of s3rver (bucket path or CDN host), or null when it is not there. */
	public static byte[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200, including redirects and 404, counts as absent and gives null.
		if (c.getResponseCode() != 200) return null;
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Puts an object into an s3rver bucket (the upload a phone made earlier). */
	public static void put(String bucket, String key, byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:4568/" + bucket + "/" + key).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		// The body must be written before getResponseCode, which completes the request.
		c.getOutputStream().write(data);
		// Only 200 is accepted as a stored object.
		if (c.getResponseCode() != 200) throw new IllegalStateException("PUT " + key + ": " + c.getResponseCode());
	}
}
