/*
 * Application class that sets up crash reporting, the default fonts and the background services
 * when the process starts, and exposes a process-wide instance for code without a Context. Crash
 * reports go through ACRA in dialog mode, which asks the user for a comment, as configured by the
 * annotation below.
 */
package ru.velsarix.karaoke;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import ru.velsarix.karaoke.downloadservice.DbDownloadService;
import ru.velsarix.karaoke.downloadservice.DownloadImagesService;
import ru.velsarix.karaoke.fragments.songs.factories.RequestsFactory;
import ru.velsarix.karaoke.nearby.NearbyService;
import ru.selvavio.parse.AppParse;

@ReportsCrashes(
        formKey = "",
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        customReportContent = {
                ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                ReportField.USER_COMMENT, ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE, ReportField.LOGCAT
        },
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast
)

public class App extends Application {
    // Holds the framework-created application once its constructor runs; the object made by this
    // initializer is replaced at that point, so getInstance is only meaningful after startup.
    private static App instance = new App();

    public App() {
        instance = this;
    }

    private AtomicInteger m_AtomicInteger = new AtomicInteger();

    @Override
    public void onCreate() {
        super.onCreate();


        // Initialized first so that failures in the later setup steps can be reported.
        ACRA.init(this);
        AppParse.initialize(this);
        String appFontName = getString(R.string.app_font);

        // Replaces all four standard typeface names with the font named in the app_font resource.
        FontsOverride.setDefaultFont(this, "DEFAULT", appFontName);
        FontsOverride.setDefaultFont(this, "MONOSPACE", appFontName);
        FontsOverride.setDefaultFont(this, "SERIF", appFontName);
        FontsOverride.setDefaultFont(this, "SANS_SERIF", appFontName);


        startService(new Intent(this, DownloadImagesService.class));
        startService(new Intent(this, DbDownloadService.class));
        // NearbyService starts only when the configured request type is NEARBY_TYPE; the other two
        // services start on every launch.
        if(RequestsFactory.usedType() == AppPreferences.Requests.NEARBY_TYPE) {
            startService(new Intent(this, NearbyService.class));
        }
    }

    public static App getInstance() {
        return instance;
    }

    // Thread-safe counter shared by the process; the first call returns 1 and values do not repeat
    // until the int overflows.
    public int getUniqueIntValue() {
        return m_AtomicInteger.incrementAndGet();
    }

    // Formats the color as uppercase hex and drops the alpha byte, e.g. 0xFF336699 gives
    // "#FF336699", then "#336699".
    public String getCurrentBackgroundColorHtml() {
        int attribute = getResources().getColor(R.color.actionbar_background_centerColor);

        String color = String.format("#%X", attribute);
        if (color.length() > 5) {
            color = "#" + color.substring(3);
        }
        return color;
    }

}
