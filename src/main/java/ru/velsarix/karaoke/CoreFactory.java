/*
 * Starts the main screen and builds the bar menu fragment from intent extras.
 */
package ru.velsarix.karaoke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.velsarix.karaoke.fragments.gallery.menu.BarMenuFragment;

public class CoreFactory {


    /**
     * Launches OldMainActivtiy from the given activity without extra flags or data.
     */
    public static void startMainActivity(Activity context) {
        Intent i = new Intent(context, OldMainActivtiy.class);
        context.startActivity(i);
    }

    /**
     * Missing TITLE_KEY, SECTION_KEY or TAB_KEY extras become empty strings; extras itself must be
     * non-null.
     */
    public static BarMenuFragment getBarMenuFragmentInstance(Bundle extras) {
        String title = extras.getString("TITLE_KEY", "");
        String section = extras.getString("SECTION_KEY", "");
        String tab = extras.getString("TAB_KEY", "");
        return BarMenuFragment.getInstance(title, section, tab);
    }
}
