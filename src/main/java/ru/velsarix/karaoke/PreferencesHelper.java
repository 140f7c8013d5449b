/*
 * Static helpers over one SharedPreferences file named by SETTINGS. The paid no-limit flag is
 * cached in a static field: loadSettings reads it, savePurchase updates both the field and the
 * file, and saveSettings writes the field back. So isLimitDisabled reports false until
 * loadSettings has run. Every other value, such as locales, tip and exit counters and navigation
 * flags, is read or written straight from the file on each call, and every write uses commit.
 */
package ru.velsarix.karaoke;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PreferencesHelper {

	private static final String SETTINGS = "settings";
	private static final String TAG_DISABLED_LIMIT = "disabledLIMIT";
	/**
	 * In-memory copy of the stored no-limit flag; false until loadSettings or savePurchase sets
	 * it.
	 */
	private static boolean disabledADS;

	/**
	 * Return if user paid for disabling songs limit and AD
	 * 
	 * @return
	 */
	public static boolean isLimitDisabled() {
		// Reads only the cached field, never the file.
		return disabledADS;
	}

	public static void savePurchase(Purchase p, boolean v) {
		SharedPreferences settings = App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Only DISABLE_LIMIT is handled; any other value still reaches commit with nothing
		// written.
		switch (p) {
		case DISABLE_LIMIT:
			editor.putBoolean(PreferencesHelper.TAG_DISABLED_LIMIT, v);
			PreferencesHelper.disabledADS = v;
			break;
		default:
			break;
		}
		editor.commit();
	}

	public static void loadSettings() {
		SharedPreferences settings = App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, 0);

		// An empty file leaves the cached flag false; otherwise the stored flag is read,
		// defaulting to false.
		if (settings.getAll().size() == 0) {
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();
			PreferencesHelper.disabledADS = false;
		} else {
			PreferencesHelper.disabledADS = settings.getBoolean(PreferencesHelper.TAG_DISABLED_LIMIT, false);
		}
	}

	/**
	 * Save data to settings
	 * 
	 */
	public static void saveSettings() {
		SharedPreferences settings = App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Persists whatever the cached field holds, so it must have been loaded or set first.
		editor.putBoolean(PreferencesHelper.TAG_DISABLED_LIMIT, PreferencesHelper.disabledADS);
		editor.commit();
	}

	public static String getLocalesString() {
		Set<String> arr = App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, Context.MODE_PRIVATE)
				.getStringSet("locales", null);

		String res;
		// With no stored set, the default resource string is returned as is.
		if (arr == null) {
			res = App.getInstance().getResources().getString(R.string.default_locales);
		} else {
			res = "";
			for (String v : arr) {
				// Every value is followed by a comma, so {a, b} gives "a,b," in set iteration
				// order, and an empty stored set gives "".
				res = res + v + ",";
			}
		}
		return res;
	}

	public static Set<String> getLocales() {
		Set<String> arr = App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, Context.MODE_PRIVATE)
				.getStringSet("locales", null);

		if (arr != null) {
			return arr;
		}

		// Without a stored set, the default resource string is split on commas: "a,b" gives {a,
		// b}.
		Set<String> arr2 = new HashSet<String>();
		String[] arrStr = App.getInstance().getResources().getString(R.string.default_locales).split(",");
		for (String s : arrStr) {
			arr2.add(s);
		}
		return arr2;
	}

	public static void addLocale(String value) {
		SharedPreferences settings = App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, 0);

		// Copy the stored set: the instance returned by getStringSet must not be modified
		Set<String> arr = new HashSet<String>(settings.getStringSet("locales", new HashSet<String>()));

		// Duplicates are ignored and cause no write. When nothing is stored yet, the start is an
		// empty set, not the defaults, so adding "a" stores just {a}, and getLocales then returns
		// only that.
		if (!arr.contains(value)) {
			arr.add(value);
			settings.edit().putStringSet("locales", arr).commit();
		}

	}

	public static void removeLocale(String value) {
		SharedPreferences settings = App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, 0);

		// Copy the stored set: the instance returned by getStringSet must not be modified
		Set<String> arr = new HashSet<String>(settings.getStringSet("locales", new HashSet<String>()));

		// Absent values cause no write.
		if (arr.contains(value)) {
			arr.remove(value);
			settings.edit().putStringSet("locales", arr).commit();
		}
	}

	public static int getTipsCount() {
		return App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, 0).getInt("tips.count", 0);
	}

	/**
	 * The count is read and then written in two steps, so for example a stored 3 becomes 4.
	 */
	public static void incTipsCount() {
		App.getInstance().getSharedPreferences(PreferencesHelper.SETTINGS, 0).edit()
				.putInt("tips.count", getTipsCount() + 1).commit();
	}

	public static void setFeedbackNavigated(Boolean v) {
		SharedPreferences settings = App.getInstance().getSharedPreferences(SETTINGS, 0);
		settings.edit().putBoolean("feedbackNavigated", v).commit();
	}

	public static boolean isFeedbackNavigated() {
		return App.getInstance().getSharedPreferences(SETTINGS, 0).getBoolean("feedbackNavigated", false);
	}

	public static void setShareItNavigated(Boolean v) {
		SharedPreferences settings = App.getInstance().getSharedPreferences(SETTINGS, 0);
		settings.edit().putBoolean("ShareItNavigated", v).commit();
	}

	public static boolean isShareItNavigated() {
		return App.getInstance().getSharedPreferences(SETTINGS, 0).getBoolean("ShareItNavigated", false);
	}

	public enum Purchase {
		DISABLE_LIMIT
	}

	public static int getExitCount() {
		return App.getInstance().getSharedPreferences(SETTINGS, 0).getInt("exit.count", 0);
	}

	public static void setExitCount(int v) {
		SharedPreferences settings = App.getInstance().getSharedPreferences(SETTINGS, 0);
		settings.edit().putInt("exit.count", v).commit();
	}
}
