package ru.velsarix.karaoke;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.acra.CrashReportDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.velsarix.karaoke.common.NotReportException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppLogTest extends AppTestBase {

	/** ACRA keeps each report as a .stacktrace file in the app's files folder until it is sent. */
	private static int savedReports() {
		String[] names = RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.endsWith(".stacktrace"));
		return names == null ? 0 : names.length;
	}

	private static boolean logged(Throwable ex) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppLog.TAG)) {
			if (item.type == Log.ERROR && item.throwable == ex) {
				return true;
			}
		}
		return false;
	}

	/** A failing job's error is logged, shown, and ACRA's DIALOG mode offers to send it. */
	@Test
	public void errorIsLoggedShownAndOfferedForReport() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		IOException ex = new IOException("disk full");
		AppLog.e(app, ex);
		assertTrue(logged(ex));
		assertTrue(ShadowToast.showedToast("disk full"));
		assertEquals(1, savedReports());
		// DIALOG mode lets ACRA's toast run out (3.5 s on the clock) before it opens the dialog
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals("org.acra.CrashReportDialog", dialog.getComponent().getClassName());
		assertTrue(new File(app.getFilesDir(), dialog.getStringExtra("REPORT_FILE_NAME")).exists());

		// the user agrees: the report goes out as an e-mail to App's mailTo
		Robolectric.buildActivity(CrashReportDialog.class, dialog).setup();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("crash-reports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("disk full"));
	}

	/** A NotReportException is only shown; from a worker thread and without a context nothing crashes. */
	@Test
	public void notReportExceptionIsOnlyShownFromAnyThread() throws Exception {
		final NotReportException expected = new NotReportException("site does not answer");
		final RuntimeException noContext = new RuntimeException("no context");
		final List<Throwable> crashes = new ArrayList<>();
		Thread worker = new Thread(() -> {
			try {
				AppLog.e(RuntimeEnvironment.getApplication(), expected);
				AppLog.e(null, new NotReportException("nobody sees this"));
				AppLog.e(null, noContext);
			} catch (Throwable t) {
				crashes.add(t);
			}
		});
		worker.start();
		worker.join();
		assertTrue(crashes.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged(expected) && logged(noContext));
		assertTrue(ShadowToast.showedToast("site does not answer"));
		assertFalse(ShadowToast.showedToast("nobody sees this") || ShadowToast.showedToast("no context"));
		// only the RuntimeException went to ACRA
		assertEquals(1, savedReports());
	}
}
