/*
 * Static accessors over the default SharedPreferences of the application from App.getInstance,
 * grouped by feature: navigation, reservation contact details and request settings. Every write
 * uses apply, so it returns before the value reaches disk, while later reads in the process
 * already see the new value.
 */
package ru.velsarix.karaoke;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPreferences {

	/**
	 * Falls back to the DEFAULT_SELECTED_NAV_ITEM_INDEX integer resource until an index has been
	 * stored.
	 */
	public static int getMainNavigationSelectedIndex() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
		return prefs.getInt("MainNavigation.SelectedItemIndex",
                App.getInstance().getResources().getInteger(R.integer.DEFAULT_SELECTED_NAV_ITEM_INDEX));

	}

	public static void setMainNavigationSelectedIndex(int value) {
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
				.putInt("MainNavigation.SelectedItemIndex", value).apply();
	}

    /**
     * Stores the list as a set, so duplicates collapse and the order is not kept.
     */
    public static void putStringSet(String key,List<String> values){
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putStringSet(key,new HashSet<String>(values)).apply();
    }

    /**
     * Returns an empty array when the key was never stored; element order follows the stored set
     * and is not fixed.
     */
    public static String[] getStringSet(String key){
        Set<String> res= PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .getStringSet(key,new HashSet<String>());
        return res.toArray(new String[res.size()]);
    }


    /**
     * Both reservation fields default to an empty string when unset.
     */
    public static class Reservation {
        public static String getName() {
            return PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                    .getString("Reservation.Name", "");
        }

        public static void setName(String value) {
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                    .putString("Reservation.Name", value).apply();
        }

        public static String getPhone() {
            return PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                    .getString("Reservation.Phone", "");
        }

        public static void setPhone(String value) {
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                    .putString("Reservation.Phone", value).apply();
        }
    }

 public static class Requests {


     /**
      * Request types compared against the REQUESTS_TYPE integer resource returned by usedType.
      */
     public final static int NEARBY_TYPE = 0;
     public final static int PARSE_TYPE = 1;
     public final static int JSON_TYPE = 2;
     public final static int QUICKBLOX_TYPE = 3;

     public static int usedType(){
         return App.getInstance().getResources().getInteger(R.integer.REQUESTS_TYPE);
     }

     /**
      * Whether request features are switched on, read from the USE_REQUESTS boolean resource.
      */
     public static boolean use(){
         return App.getInstance().getResources().getBoolean(R.bool.USE_REQUESTS);
     }

     /**
      * The admin role is tied to table number "0"; the unset default "-1" is not admin.
      */
     public static boolean isAdmin(){
          return "0".equals(getTableNum());
     }

     public static String getTableNum() {
         return PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                 .getString("Requests.TableNum", "-1");
     }

     /**
      * Returns -1 when unset and throws NumberFormatException if the stored table number is not a
      * decimal integer.
      */
     public static int getTableNumInt(){
         return Integer.parseInt(getTableNum());
     }

     public static void setTableNum(String value) {
         PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                 .putString("Requests.TableNum", value).apply();
     }

 }
}
