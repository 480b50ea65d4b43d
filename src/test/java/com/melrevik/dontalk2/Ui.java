package com.melrevik.dontalk2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What a user does on a screen: read the visible texts, tap a text or a view, follow started activities. */
final class Ui {
	private Ui() {
	}

	/** Lets the clock run (the app's click throttles and delayed posts). */
	static void pass(long millis) {
		// Advances the main looper's clock by millis and runs every task due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The row of a list holding the visible text. */
	static View row(android.widget.ListView list, String text) {
		View v = AppTest.find(list, text);
		assertNotNull("no \"" + text + "\" in " + AppTest.texts(list), v);
		while (v.getParent() != list) v = (View) v.getParent();
		return v;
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
		// Every call to started() takes an intent off the queue, so the starts passed over are
		// gone afterwards; intents without a component never match.
		for (Intent i = started(); i != null; i = started()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		// The queue ran empty with no start of cls.
		throw new AssertionError("no start of " + cls.getSimpleName());
	}

	/** Starts the activity the app asked for, the way the system would. */
	static <T extends Activity> T follow(Class<T> cls) {
		// The started intent is passed on so its extras reach the new activity.
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}
}
