package com.melrevik.dontalk2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** What a user does on a screen: read the visible texts, tap a text or a view, follow started activities. */
final class Ui {
	private Ui() {
	}

	/** Lets the clock run (the app's click throttles and delayed posts). */
	static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Taps the visible text (or the nearest clickable view holding it). */
	static void tap(View root, String text) {
		View v = find(root, text);
		assertNotNull("no \"" + text + "\" in " + AppTest.texts(root), v);
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		tap(v);
	}

	/** How many requests of a command the server got (its log). */
	static int requests(String command) {
		try {
			String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/services/server.log")),
					java.nio.charset.StandardCharsets.UTF_8);
			return log.split(" " + command + "\n", -1).length - 1;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The row of a list holding the visible text. */
	static View row(android.widget.ListView list, String text) {
		View v = find(list, text);
		assertNotNull("no \"" + text + "\" in " + AppTest.texts(list), v);
		while (v.getParent() != list) v = (View) v.getParent();
		return v;
	}

	/** Long-presses the visible text (the nearest long-clickable view holding it). */
	static void longPress(View root, String text) {
		View v = find(root, text);
		assertNotNull("no \"" + text + "\" in " + AppTest.texts(root), v);
		while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		pass(1000);
		v.performLongClick();
		pass(10);
	}

	static void tap(View v) {
		pass(1000);
		v.performClick();
		pass(10);
	}

	static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		return d.getWindow().getDecorView();
	}

	static View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The next activity the app started, or null. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next start of an activity of this class (other starts on the way, such as the tutorial, are passed over). */
	static Intent started(Class<? extends Activity> cls) {
		for (Intent i = started(); i != null; i = started()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		throw new AssertionError("no start of " + cls.getSimpleName());
	}

	/** Starts the activity the app asked for, the way the system would. */
	static <T extends Activity> T follow(Class<T> cls) {
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}
}
