/*
 * Checks that the share screen's send step reports failure through its callback when its item
 * holds no entries. The user is signed in offline first.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class PostSendTest extends AppTest {

	@Test
	public void sendingWithoutRoomsReportsAFailureAndStops() {
		signInOffline("6060");
		// (nothing to share: the screen closes at once; its send step is what is checked)
		Intent intent = new Intent(app, PostSendFriendSelectActivity.class).putExtra("talkInfo", new ArrayList<TalkInfo>());
		PostSendFriendSelectActivity share = Robolectric.buildActivity(PostSendFriendSelectActivity.class, intent).create().get();
		// PostSendItem2 is an inner class, so it is created through the activity instance. The
		// empty item list is the case under test.
		PostSendFriendSelectActivity.PostSendItem2 item = share.new PostSendItem2();
		item.setItems(new ArrayList<>());
		AtomicReference<Boolean> result = new AtomicReference<>();
		// The callback stores its Boolean in the reference. FALSE, not null, proves the callback
		// ran and reported failure.
		share.send(share, item, result::set);
		assertEquals(Boolean.FALSE, result.get());
	}
}
