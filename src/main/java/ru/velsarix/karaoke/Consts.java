/*
 * Database constants; DB_AUTHORITY is read from resources on first use of the nested class.
 */
package ru.velsarix.karaoke;

public class Consts {

    public static class App{
        public static String DB_AUTHORITY = ru.velsarix.karaoke.App.getInstance().getResources().getString(R.string.DB_AUTHORITY);
        public static int DB_VERSION = 1;
        public static int DB_FORCED_VERSION = 1;
    }
}
