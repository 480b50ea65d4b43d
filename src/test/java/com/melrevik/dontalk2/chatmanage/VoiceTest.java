/*
 * Records a voice message through the "+" menu and checks that the other phone hears an "audio"
 * chat whose file in the local storage service is a WAV. It then plays both that message and one
 * the other phone sends after uploading its own file. Microphone replaces AudioRecord's native
 * calls so recording works under Robolectric. ShadowMediaPlayer is given a 3 s duration for every
 * source so playback is still running when checked. cell maps a chat to its visible voice cell,
 * and chat finds a chat in the room's list by ckey.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.View;
import android.view.ViewGroup;

import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

@Config(shadows = VoiceTest.Microphone.class)
public class VoiceTest extends ChatTest {

	/**
	 * The phone's microphone, hearing silence. (Robolectric's own AudioRecord shadow sizes the minimum buffer for one
	 * channel only, which the framework refuses for the stereo recorder the app opens.)
	 */
	@Implements(AudioRecord.class)
	public static class Microphone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// Returns a quarter second of audio: channels × bytes per sample × sampleRate / 4. For
			// 44100 Hz stereo 16-bit that is 2 × 2 × 11025 = 44100 bytes, which is large enough
			// for the stereo recorder.
			return channelCount * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2) * (sampleRate / 4);
		}

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			// 0 is the success code, so the recorder counts as started.
			return 0;
		}

		// 44.1 kHz stereo 16 bit: a read waits as long as the sound it returns lasts
		@Implementation
		protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) throws InterruptedException {
			// 44100 Hz × 2 channels × 2 bytes is 176400 bytes a second, about 176 bytes a
			// millisecond, so a 44100-byte read sleeps 250 ms. It returns size, as if every byte
			// asked for was filled, and the array is left as it is (zeros when new), which is
			// silence.
			Thread.sleep(size / 176);
			return size;
		}
	}

	/**
	 * Base URL of the local storage service; a chat's soundurl is a key appended to it.
	 */
	static final String S3 = "http://127.0.0.1:4568/dontalk-profile/";

	/** The voice cell of the room's row for this chat. */
	static VoiceMessageCell cell(ChatRoomActivity room, TalkInfo talk) {
		// Walks only the rows on screen, pairing child i with adapter position
		// getFirstVisiblePosition() + i. A chat scrolled out of view gives null, which the waits
		// below treat as not ready.
		android.widget.ListView list = room.mListView;
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof TalkInfo && talk.getCkey().equals(((TalkInfo) item).getCkey())) {
				return list.getChildAt(i).findViewById(R.id.vmc_dontalk_chatroom_talk_item_voice);
			}
		}
		return null;
	}

	/**
	 * Linear search by ckey; returns null while the chat is not yet in mChats.
	 */
	static TalkInfo chat(ChatRoomActivity room, String ckey) {
		for (TalkInfo t : room.mChats) {
			if (ckey.equals(t.getCkey())) return t;
		}
		return null;
	}

	static byte[] wav(int dataBytes) {
		// Builds a 44-byte WAV header followed by dataBytes of zeros. The header holds RIFF size
		// 36 + dataBytes and a 16-byte fmt chunk: PCM (1), mono, 8000 Hz, byte rate 16000, block
		// align 2, 16 bits. wav(16000) is one second of silence.
		ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
		return b.array();
	}

	@Test
	public void aVoiceMessageIsRecordedSentAndBothSidesArePlayed() throws Exception {
		// the phone's player plays any sound for 3 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		Phone hana = phone("1101");
		MainMenuActivity home = startApp("lee@chat.example", "leepass1");
		String roomIdx = roomWith("1101");
		ChatRoomActivity room = openRoom(home, roomIdx);

		// "+", voice: allowed the microphone, a record of a moment, sent on stop
		click(room.findViewById(R.id.tv_dontalk_chatroom_plus));
		click(room.findViewById(R.id.tv_dontalk_chatroom_attach_voice));
		allowPermissions(room);
		View rec = room.findViewById(R.id.view_dontalk_voice_message_record_view_rec_btn);
		click(rec);
		long start = System.currentTimeMillis();
		// Recording runs for over 1.6 s, so the mediaTime reported for it is expected to be above
		// the 1000 checked below.
		waitFor("a moment of recording", () -> System.currentTimeMillis() - start > 1600);
		click(rec);
		waitFor("Hana hears a voice message", () -> {
			synchronized (hana.heard) {
				return hana.heard.stream().anyMatch(c -> "audio".equals(c.get("type")) && "1120".equals(c.get("sender")));
			}
		});
		Map<String, Object> mine;
		synchronized (hana.heard) {
			mine = hana.heard.stream().filter(c -> "audio".equals(c.get("type")) && "1120".equals(c.get("sender"))).findFirst().get();
		}
		assertTrue(((Number) mine.get("mediaTime")).longValue() > 1000);
		HttpURLConnection get = (HttpURLConnection) new URL(S3 + mine.get("soundurl")).openConnection();
		try (InputStream in = get.getInputStream()) {
			// The first four bytes of the stored file must be "RIFF", the mark that opens a WAV
			// header.
			assertEquals("RIFF", new String(in.readNBytes(4)));
		}

		// a tap on my bubble plays it
		String myCkey = (String) mine.get("ckey");
		waitFor("my voice in the room", () -> chat(room, myCkey) != null && cell(room, chat(room, myCkey)) != null);
		click(cell(room, chat(room, myCkey)));
		waitFor("playing mine", () -> room.mMediaController.IsMediaMessagePlaying(chat(room, myCkey).getIdx()));
		// Stopping this message first means the later check concerns the second message alone.
		room.mMediaController.stopMediaMessage();

		// Hana's voice message: fetched from storage on the first tap, then played
		String key = "a_o_phone1101_" + System.nanoTime() + ".wav";
		HttpURLConnection put = (HttpURLConnection) new URL(S3 + key).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) {
			// 16000 bytes of 16-bit mono at 8000 Hz, one second of silence.
			out.write(wav(16000));
		}
		// A 200 response means the upload stored the file, so the chat below points at a key that
		// exists.
		assertEquals(200, put.getResponseCode());
		String ckey = "1101_" + System.nanoTime();
		// The chat names the uploaded key; the room fetches the file from storage on the first
		// tap, then plays it.
		hana.send(roomIdx, "", Map.of("type", "audio", "soundurl", key, "mediaTime", 2000, "ckey", ckey));
		waitFor("Hana's voice in the room", () -> chat(room, ckey) != null && cell(room, chat(room, ckey)) != null);
		click(cell(room, chat(room, ckey)));
		waitFor("playing Hana's", () -> room.mMediaController.IsMediaMessagePlaying(chat(room, ckey).getIdx()));
	}
}
