/*
 * Walks the app from its launcher activity the way a person would, for up to twelve screens. Each
 * started activity is built and given three simulated seconds, and its visible texts are printed.
 * Its dialogs and permission prompts are then answered, and any services it started are run. The
 * outer JUnit test runs the Robolectric class Phone through a nested JUnitCore and prints any
 * failure traces. The running set and the last answered request are static, so they carry over
 * from screen to screen.
 */
package com.melrevik.dontalk2;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start (README): launches MainActivity in Robolectric the way the launcher does,
 * follows the activities it starts, prints each screen and saves the last one as target/screen.png.
 * Run with stubs/services.sh up: mvn test -Dtest=StartApp
 */
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			// Both classes are loaded by name, so this class compiles without referring to them.
			// When either cannot be loaded, the test prints why and returns, passing without
			// running Phone.
			Class.forName("com.melrevik.dontalk2.MainActivity");
			Class.forName("com.melrevik.dontalk2.MyApplication");
		} catch (ClassNotFoundException e) {
			System.out.println("START: " + e.getMessage() + " is still out of the build (see README)");
			return;
		}
		// Phone carries its own RunWith, so JUnitCore runs it under Robolectric. Its failures are
		// printed in full before the single assertion.
		Result r = JUnitCore.runClasses(Phone.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		Assert.assertTrue(r.wasSuccessful());
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Phone {
		@Test
		@SuppressWarnings("unchecked")
		public void launch() throws Exception {
			startServices();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(RuntimeEnvironment.getApplication(), "com.melrevik.dontalk2.MainActivity");
			Activity last = null;
			// The step limit bounds the walk even if screens keep starting each other.
			for (int step = 0; intent != null && step < 12; step++) {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				last = Robolectric.buildActivity(cls, intent).setup().get();
				shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
				List<String> texts = new ArrayList<>();
				collect(last.getWindow().getDecorView(), texts);
				System.out.println("SCREEN " + step + ": " + cls.getSimpleName() + " " + texts);
				answerLikeAUser(last);
				// Services are drained again after the answers, since tapping OK or granting
				// permissions can start new ones.
				startServices();
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				// Intents without a component, such as ones handed to other apps, cannot be built
				// here and are only printed.
				while (intent != null && intent.getComponent() == null) {
					System.out.println("  (outside the app) " + intent);
					intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				}
			}
			View v = last.getWindow().getDecorView();
			// A view that was never measured has zero size, and createBitmap rejects zero, hence
			// the minimum of one.
			Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
		}

		// what a person does on a phone: reads a dialog and taps its OK, accepts the system permission prompt
		private static final java.util.Set<String> running = new java.util.HashSet<>();

		// the system runs the services the app starts
		@SuppressWarnings("unchecked")
		private static void startServices() throws Exception {
			// Drains every service start recorded so far. Because running remembers class names
			// across calls, each service class is created and started at most once per class load,
			// even if the app starts it again.
			for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				String name = service.getComponent().getClassName();
				if (running.add(name)) {
					System.out.println("  SERVICE " + name);
					// startCommand is given flags 0 and start id 1.
					Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), service).create().startCommand(0, 1);
				}
			}
		}

		/**
		 * The shadow keeps returning the latest request, so this identity check stops one request
		 * from being granted twice.
		 */
		private static ShadowActivity.PermissionsRequest answered;

		/**
		 * Runs up to five rounds. Each round taps OK on a showing dialog, grants any new
		 * permission request and lets two seconds pass. It returns at once when a dialog has no
		 * visible OK. It also returns early when no dialog is showing and the latest request is
		 * not the answered one; otherwise all five rounds run.
		 */
		private static void answerLikeAUser(Activity activity) {
			for (int i = 0; i < 5; i++) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					List<String> texts = new ArrayList<>();
					collect(dialog.getWindow().getDecorView(), texts);
					System.out.println("  DIALOG " + texts + ": OK");
					// The OK label comes from Android's own string resources, read through the
					// activity, and find matches it ignoring case.
					View ok = find(dialog.getWindow().getDecorView(), activity.getString(android.R.string.ok));
					if (ok == null) return;
					ok.performClick();
				}
				ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
				if (request != null && request != answered) {
					answered = request;
					System.out.println("  PERMISSIONS " + java.util.Arrays.toString(request.requestedPermissions) + ": allow");
					shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
					// A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED,
					// so every permission reads as granted.
					int[] granted = new int[request.requestedPermissions.length];
					activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
				}
				shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
				if ((dialog == null || !dialog.isShowing()) && request != answered) return;
			}
		}

		/**
		 * Depth-first search for the first shown TextView whose text equals the given text
		 * ignoring case. Buttons match too, being TextViews.
		 */
		private static View find(View v, String text) {
			if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()) && v.isShown()) return v;
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View found = find(((ViewGroup) v).getChildAt(i), text);
					if (found != null) return found;
				}
			}
			return null;
		}

		private static void collect(View v, List<String> texts) {
			// An invisible or gone view skips its whole subtree, and empty texts are left out.
			if (v.getVisibility() != View.VISIBLE) return;
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
