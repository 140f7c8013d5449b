/*
 * Runs the whole app start as one JUnit method and reports what it sees instead of asserting.
 * Robolectric only records started services, so the services App queued are built and started one
 * by one from the shadow application's queue. The run then waits until the splash has finished and
 * DbDownloadService reports its download done. Each screen goes through show, which prints its
 * visible texts and renders it with native graphics into a PNG under target/screens.
 */
package ru.velsarix.karaoke;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ru.velsarix.karaoke.downloadservice.DbDownloadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example, not a test: does the host's part of starting the app (scripts/start.sh runs it).
 * Launches SplashActivity, runs the services that App started, lets the splash hand over to OldMainActivtiy,
 * prints the texts on each screen and writes a PNG of each screen under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		startSite();
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show("splash", splash);

		Application app = RuntimeEnvironment.getApplication();
		Intent service;
		// Loops until the queue is empty, so a service queued while the loop runs is picked up
		// too.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("service: " + service.getComponent().getShortClassName());
			Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
			// The intent goes to both create and startCommand, with flags 0 and start id 1.
			Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
		}
		// Both conditions are needed, because the splash finishing alone does not mean the
		// download service is done.
		waitFor(() -> splash.isFinishing() && DbDownloadService.m_Downloaded);

		Intent next = shadowOf(splash).getNextStartedActivity();
		final OldMainActivtiy main = Robolectric.buildActivity(OldMainActivtiy.class, next).setup().get();
		// Three seconds of wall clock, then of looper clock, give background loads time to land
		// before the screenshot.
		idle(3000);
		show("main", main);
		// Back on the main screen with the drawer closed opens the drawer, so the next shot shows
		// it.
		main.onBackPressed();
		idle(1000);
		show("drawer", main);
	}

	private static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Waits in real time while idling so background threads make progress, then advances the
		// looper clock by the same amount so delayed messages run.
		waitFor(() -> System.currentTimeMillis() > end);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		printTexts(root);
		// The decor view must already be laid out, because its size sets the bitmap size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// Hidden or gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are not printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
