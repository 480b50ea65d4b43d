/*
 * Handles VIEW intents carrying a deep link. It reads the move-to query parameter, maps "1000" to
 * GameAuthenticationActivity and "1001" to DontalkSignUpForGameActivity, and copies every query
 * parameter of the link into the target's extras. It then starts the target and finishes. A link
 * with no move-to value or any other value just closes the activity.
 */
package com.melrevik.dontalk2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melrevik.dontalk2.game.DontalkSignUpForGameActivity;
import com.melrevik.dontalk2.game.GameAuthenticationActivity;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class DontalkAccountActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Replaces the launch animation with a fade.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		Intent mainIntent = getIntent();
		if (Intent.ACTION_VIEW.equals(mainIntent.getAction())) {
			Uri data = mainIntent.getData();
			String moveTo = data.getQueryParameter(MainActivity.SCHEME_ACTION_MOVETO);
			if (moveTo == null) {
				finish();
				return;
			}

			Intent intent = null;
			if (moveTo.equals("1000")) {
				intent = new Intent(this, GameAuthenticationActivity.class);
			} else if (moveTo.equals("1001")) {
				intent = new Intent(this, DontalkSignUpForGameActivity.class);
			}

			//ACCOUNT MANAGEMENT
			List<NameValuePair> params;
			try {
				// Every query parameter, move-to included, becomes a string extra. If the URI
				// cannot be parsed, the target is still started, just without extras.
				params = URLEncodedUtils.parse(new URI(data.toString()), "UTF-8");
				if (intent != null) {
					for(NameValuePair param:params){
						intent.putExtra(param.getName(), param.getValue());
					}
				}

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			if (moveTo.equals("1000") ||
				moveTo.equals("1001")) {
				startActivity(intent);
			}

			finish();
		}
	}
}
