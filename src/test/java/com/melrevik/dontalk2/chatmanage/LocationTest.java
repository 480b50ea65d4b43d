/*
 * Drives the place attachment. A last known GPS fix is faked through the Robolectric location
 * shadow, and the test walks the "+" menu and the location terms popup. It checks that the map
 * picker centres on that fix with one marker and that the other phone hears a "place" chat. It
 * then delivers a place from the 1101 phone and checks that a tap on its bubble opens
 * MapViewActivity centred on it, with the pick button and the input hidden. map reads the
 * activity's private gmap field by reflection so the test can see the camera target and the
 * markers.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

public class LocationTest extends ChatTest {

	/**
	 * Works only after the activity has set gmap; before that the cast gives null and the callers
	 * fail with NullPointerException.
	 */
	static GoogleMap map(MapViewActivity activity) throws Exception {
		Field f = MapViewActivity.class.getDeclaredField("gmap");
		f.setAccessible(true);
		return (GoogleMap) f.get(activity);
	}

	@Test
	public void aPlaceIsPickedAfterTheTermsAndSentAndAReceivedOneIsShownReadOnly() throws Exception {
		Phone hana = phone("1101");
		MainMenuActivity home = startApp("chan@chat.example", "chanpass1");
		String roomIdx = roomWith("1101");
		ChatRoomActivity room = openRoom(home, roomIdx);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		// The map picker is expected to centre on this fix, so the fix must be set before the
		// attach button is tapped.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		// "+", location: the terms first (all three), then the permission, then the map on where I am
		click(room.findViewById(R.id.tv_dontalk_chatroom_plus));
		click(room.findViewById(R.id.tv_dontalk_chatroom_attach_location));
		// agree is looked up before the three term rows are clicked; the agree click comes last,
		// once all three rows are ticked.
		View agree = room.findViewById(R.id.tv_dontalk_location_terms_popup_fragment_agree);
		click(room.findViewById(R.id.rl_dontalk_location_terms_popup_fragment_button1));
		click(room.findViewById(R.id.rl_dontalk_location_terms_popup_fragment_button2));
		click(room.findViewById(R.id.rl_dontalk_location_terms_popup_fragment_button3));
		click(agree);
		allowPermissions(room);
		MapViewActivity pick = next(room, MapViewActivity.class);
		// A tolerance of 1e-6 degrees allows for double rounding yet still tells 37.5665 apart
		// from the 37.5663 used for the received place.
		assertEquals(37.5665, map(pick).getCameraTarget().latitude, 1e-6);
		assertEquals(1, map(pick).getMarkers().size());
		click(pick.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(room, pick);
		waitFor("Hana hears the place", () -> {
			synchronized (hana.heard) {
				return hana.heard.stream().anyMatch(c -> "place".equals(c.get("type")) && "37.5665".equals(c.get("addressLat")));
			}
		});

		// Hana's place: shown in the room, a tap opens the map read-only on it
		hana.send(roomIdx, "", Map.of("type", "place", "address", "City Hall", "addressLat", "37.5663", "addressLng", "126.9779"));
		// The bubble text is built from the same string resource the app uses, "(" + label + ")
		// City Hall", so the test does not depend on the label's wording.
		String bubble = "(" + room.getString(R.string.chats_room_place) + ") City Hall";
		waitFor("the place bubble", () -> find(room.mListView, bubble) != null);
		tapText(room.mListView, bubble);
		MapViewActivity view = next(room, MapViewActivity.class);
		assertEquals(37.5663, map(view).getCameraTarget().latitude, 1e-6);
		assertEquals(126.9779, map(view).getCameraTarget().longitude, 1e-6);
		// Both the confirm button and the input are GONE, which is what makes the map read-only
		// for a received place.
		assertEquals(View.GONE, view.findViewById(R.id.tv_dontalk_title_bar_right_text_btn).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.input).getVisibility());
	}
}
