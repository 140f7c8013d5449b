/*
 * Starts the real App under Robolectric and checks both outcomes of the launcher splash. On the
 * normal path, App.onCreate has set up ACRA, Parse and the default font and queued three services
 * in a fixed order. SplashActivity then copies the catalogue database and starts OldMainActivtiy.
 * On the failing path, a plain file sits where the databases folder would go, so the copy fails.
 * The splash then shows an error dialog and finishes only when the dialog's button is pressed.
 */
package ru.velsarix.karaoke;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;
import java.lang.reflect.Method;

import ru.velsarix.karaoke.downloadservice.DbDownloadService;
import ru.velsarix.karaoke.downloadservice.DownloadImagesService;
import ru.velsarix.karaoke.nearby.NearbyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

	/** App.onCreate set up the libraries and services; the launcher splash copies the catalogue and hands over. */
	@Test
	public void splashHandsOverToMainActivity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertNotNull(ACRA.getErrorReporter());
		// isInitialized is not public, so it is reached by reflection and invoked with a null
		// target because it is static.
		Method parseReady = Class.forName("com.parse.Parse").getDeclaredMethod("isInitialized");
		parseReady.setAccessible(true);
		assertTrue((Boolean) parseReady.invoke(null));
		// FontsOverride put the shipped font in place of the system default typeface
		assertNotSame(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.DEFAULT);
		// The shadow keeps the font description a typeface was built from, so its family name
		// shows which font now sits in DEFAULT.
		assertEquals(app.getString(R.string.app_font),
				((ShadowTypeface) Shadow.extract(Typeface.DEFAULT)).getFontDescription().getFamilyName());
		// getNextStartedService pops the queue, so these three lines also check the order in which
		// the services were started.
		assertEquals(DownloadImagesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DbDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// REQUESTS_TYPE 0: Nearby mode
		assertEquals(NearbyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// waitFor idles the main looper for up to 30 seconds until the splash finishes, by which
		// time the copy must be done.
		waitFor(() -> splash.get().isFinishing());
		assertTrue(new File(app.getApplicationInfo().dataDir + "/databases/karaoke.sqlite").length() > 0);
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(OldMainActivtiy.class.getName(), next.getComponent().getClassName());
		OldMainActivtiy main = Robolectric.buildActivity(OldMainActivtiy.class, next).setup().get();
		assertNotNull(main.findViewById(R.id.navigation_drawer));
	}

	/** Error path of the start: the catalogue can not be copied (a file stands where the databases folder goes). */
	@Test
	public void failedInitializationShowsErrorDialogWhoseOkClosesSplash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File databases = new File(app.getApplicationInfo().dataDir, "databases");
		// Any databases folder left over is removed first, otherwise createNewFile would return
		// false.
		deleteAll(databases);
		assertTrue(databases.createNewFile());

		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ошибка =(", shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.initialization_error), shadowOf(dialog).getMessage().toString());
		// The splash stays open while the dialog is up.
		assertFalse(splash.get().isFinishing());
		// Idling afterwards lets the click's effect run before the finish check.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.get().isFinishing());
		// No activity was started, so a failed start never reaches the main screen.
		assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
	}

	/**
	 * Depth-first: children go before their folder, since File.delete fails on a non-empty folder.
	 * For a plain file, listFiles gives null and only the file itself is deleted.
	 */
	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		f.delete();
	}
}
