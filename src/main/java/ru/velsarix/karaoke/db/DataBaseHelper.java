/*
 * Chooses between OnlineDbHelper and LocalDbHelper for the rest of the data layer and forwards
 * calls to the chosen one.
 */
package ru.velsarix.karaoke.db;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.IOException;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.R;

public class DataBaseHelper  {
    /**
     * When set, this overrides the mode. When null, the mode is online exactly when the db_url
     * string resource is non-empty.
     */
    public static Boolean isOnline = null;

    private static Boolean isOnline(){
        if(isOnline != null) {
            return  isOnline;
        }

        return !TextUtils.isEmpty(App.getInstance().getResources().getString(R.string.db_url));
    }

    public static SQLiteOpenHelper getInstance(){
        return isOnline()?OnlineDbHelper.getInstance(): LocalDbHelper.getInstance();
    }
    /**
     * isOnline must not be null, since it is unboxed.
     */
    public static SQLiteOpenHelper getInstance(Boolean isOnline){
        return isOnline?OnlineDbHelper.getInstance(): LocalDbHelper.getInstance();
    }


    public static void initilize() throws IOException {
        OnlineDbHelper.copyDatabaseFromAssets();
        LocalDbHelper.getInstance();
    }

    /**
     * Sets the name on whichever helper the current mode selects. Helpers read the name only when
     * they are constructed.
     */
    public static void setDbName(String dbName) {
        if(isOnline())
            OnlineDbHelper.setDbName(dbName);
        else
            LocalDbHelper.setDbName(dbName);
    }
}
