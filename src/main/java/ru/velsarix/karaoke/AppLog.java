package ru.velsarix.karaoke;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.acra.ACRA;

import ru.velsarix.karaoke.common.NotReportException;

/**
 * The app's error log. Called from any thread; the context may be null, and then nothing is shown.
 * A NotReportException is an expected failure (e.g. the site does not answer): it is only logged
 * and shown. Any other error is also handed to ACRA, whose DIALOG mode offers to send it.
 */
public class AppLog {
    public static final String TAG = "karaoke";

    public static void e(Context context, Throwable ex) {
        Log.e(TAG, ex.toString(), ex);

        if (context != null)
            showMessage(context, ex);

        if (!(ex instanceof NotReportException)) {
            try {
                ACRA.getErrorReporter().handleException(ex);
            } catch (IllegalStateException acraEx) {
                // ACRA is not initialised yet (App.onCreate has not run it)
                Log.e(TAG, "ACRA is not initialised", acraEx);
            }
        }
    }

    private static void showMessage(Context context, Throwable ex) {
        final Context appContext = context.getApplicationContext();
        final String message = TextUtils.isEmpty(ex.getLocalizedMessage()) ? ex.toString() : ex.getLocalizedMessage();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        };
        // a Toast needs a Looper: from a worker thread it is shown on the main one
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            new Handler(Looper.getMainLooper()).post(show);
    }
}
