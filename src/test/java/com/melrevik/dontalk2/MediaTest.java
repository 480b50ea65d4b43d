package com.melrevik.dontalk2;


import android.app.Activity;
import android.os.Environment;
import android.view.View;

import org.robolectric.annotation.GraphicsMode;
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
		// EXACTLY specs force 480 x 800, whatever size the views ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Waits for a file saved into the gallery: written to /sdcard/Dontalk and handed to the media scanner. */
	protected static File savedToGallery() {
		File dontalk = new File(Environment.getExternalStorageDirectory(), "Dontalk");
		// Only paths directly inside the Dontalk folder count; null paths are skipped.
		waitFor("saved to the gallery", () -> ShadowMediaScannerConnection.getSavedPaths().stream()
				.anyMatch(p -> p != null && dontalk.equals(new File(p).getParentFile())));
		// The wait above guarantees a match, so get() always finds one: the first in scan order.
		return ShadowMediaScannerConnection.getSavedPaths().stream().filter(p -> p != null && dontalk.equals(new File(p).getParentFile()))
				.map(File::new).findFirst().get();
	}
}
