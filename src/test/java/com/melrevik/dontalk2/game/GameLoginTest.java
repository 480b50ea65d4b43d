/*
 * Tests the hand-off from an external game into this app's account screens and back. bridge
 * launches the deep-link activity with a link carrying the game's keys and callback scheme and
 * returns the intent it forwards. confirm runs the game authentication screen from that intent,
 * presses confirm and returns the data URI of the view intent sent back to the game. The two tests
 * differ in the moveTo value and in whether the user is signed in before the link arrives.
 */
package com.melrevik.dontalk2.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.DontalkAccountActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.authentication.DontalkSignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class GameLoginTest extends AppTest {

	/** The game opens dontalk://account?moveTo=...; the bridge passes the query on to the screen it starts. */
	static Intent bridge(String moveTo) {
		// Every parameter except moveTo is fixed, so the callbackScheme asserted below must come
		// from this link.
		Uri link = Uri.parse("dontalk://account?moveTo=" + moveTo + "&gameKey=puzzle01&gameAuthKey=puzzle-auth-7&uuidKey=device-42&callbackScheme=puzzleland://auth");
		Activity a = Robolectric.buildActivity(DontalkAccountActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		// The bridge finishes right after setup, so the activity it starts next is its only output
		// checked.
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("puzzleland://auth", next.getStringExtra("callbackScheme"));
		return next;
	}

	/** The game's screen: its info from the portal, then "confirm" hands the game a key for this user. */
	static Uri confirm(Intent auth) {
		assertEquals(GameAuthenticationActivity.class.getName(), auth.getComponent().getClassName());
		GameAuthenticationActivity g = Robolectric.buildActivity(GameAuthenticationActivity.class, auth).setup().get();
		TextView name = (TextView) g.findViewById(R.id.tv_dontalk_game_authentication_name);
		// The game's name arrives asynchronously, so the wait comes before the account id beside
		// it is read.
		waitFor("the game's info", () -> "Puzzle Land".equals(name.getText().toString()));
		assertEquals("gina@dontalk.example", ((TextView) g.findViewById(R.id.tv_dontalk_game_authentication_id)).getText().toString());
		click(g.findViewById(R.id.tv_dontalk_game_authentication_confirm));
		waitFor("back to the game", g::isFinishing);
		Intent back = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, back.getAction());
		return back.getData();
	}

	@Test
	public void signedInUserGivesTheGameAKey() {
		signIn("gina@dontalk.example", "ginapass1");
		Uri back = confirm(bridge("1000"));
		// The scheme and host of the returned URI, joined with "://", must equal the
		// callbackScheme given in the link.
		assertEquals("puzzleland://auth", back.getScheme() + "://" + back.getHost());
		assertEquals("1", back.getQueryParameter("type"));
		// Only that a non-empty userKey is present is checked, not its value.
		assertTrue(back.getQueryParameter("userKey").length() > 0);
	}

	@Test
	public void signedOutUserSignsInFirst() {
		Intent forGame = bridge("1001");
		assertEquals(DontalkSignUpForGameActivity.class.getName(), forGame.getComponent().getClassName());
		DontalkSignUpForGameActivity s = Robolectric.buildActivity(DontalkSignUpForGameActivity.class, forGame).setup().get();
		// The sign-up-for-game screen starts sign-up for a result during setup, with the flag
		// marking it as coming from a game.
		ShadowActivity.IntentForResult signUp = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(DontalkSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
		assertTrue(signUp.intent.getBooleanExtra(DontalkSignUpActivity.SIGNUP_FROM_GAME, false));

		signIn("gina@dontalk.example", "ginapass1"); // what the sign-up screens do (SignInTest, DontalkIdLoginTest)
		// The sign-in has to come before this OK result: on it the screen finishes and starts the
		// authentication screen, which must show the signed-in account.
		shadowOf(s).receiveResult(signUp.intent, Activity.RESULT_OK, new Intent());
		assertTrue(s.isFinishing());
		Uri back = confirm(shadowOf(s).getNextStartedActivity());
		assertEquals("1", back.getQueryParameter("type"));
	}
}
