package com.melrevik.dontalk2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Base of the media tests: real bitmaps (native graphics), a screen of 480 x 800, a clock that goes on while waiting. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MediaTest extends AppTest {

	/** Runs the main looper until the condition holds, the clock going on as on a phone (delayed posts of all loopers run). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 30000, Duration.ofMillis(20));
	}

	/** Lays the screen out at 480 x 800. */
	protected static void layout(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** A tap: the app ignores a second tap within 200 ms (Global.canClick), so time passes first. */
	protected static void tap(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		if (!v.performClick()) throw new AssertionError("nothing listens to " + v);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view showing this text (or the nearest parent that listens to clicks). */
	protected static void tapText(View root, String text) {
		View v = find(root, text);
		if (v == null) throw new AssertionError("no \"" + text + "\" on the screen");
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		tap(v);
	}

	/** The shown view whose text is this, or null. */
	protected static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The window of the dialog shown last. */
	protected static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Waits for a file saved into the gallery: written to /sdcard/Dontalk and handed to the media scanner. */
	protected static File savedToGallery() {
		File dontalk = new File(Environment.getExternalStorageDirectory(), "Dontalk");
		waitFor("saved to the gallery", () -> ShadowMediaScannerConnection.getSavedPaths().stream()
				.anyMatch(p -> p != null && dontalk.equals(new File(p).getParentFile())));
		return ShadowMediaScannerConnection.getSavedPaths().stream().filter(p -> p != null && dontalk.equals(new File(p).getParentFile()))
				.map(File::new).findFirst().get();
	}
}
