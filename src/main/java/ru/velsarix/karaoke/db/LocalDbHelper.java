/*
 * Opens the local karaoke database through SQLiteAssetHelper, which supplies the file from the app
 * assets. The file name is a shared static that is read at construction. getInstance builds a new
 * helper on every call, so setDbName applies only to helpers created afterwards.
 */
package ru.velsarix.karaoke.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.Consts;

public class LocalDbHelper extends SQLiteAssetHelper {

	private static String m_DbName = "karaoke.sqlite";
	private static LocalDbHelper s_Instance = null;

	public static void setDbName(String dbName) {
		m_DbName = dbName;
	}

	public static String getDbName() {
		return m_DbName;
	}

	private LocalDbHelper(Context context) {
		super(context, m_DbName, null, null, Consts.App.DB_VERSION);
		// Lets the library replace an older database with the asset copy instead of running
		// upgrade scripts.
		setForcedUpgrade(Consts.App.DB_FORCED_VERSION);
	}

	public String databasePath() {
		return App.getInstance().getApplicationInfo().dataDir + "/"
				+ "databases" + "/" + m_DbName;
	}

	public static LocalDbHelper getInstance() {
		return new LocalDbHelper(App.getInstance());
	}

	/**
	 * Opening a writable database once makes the library create or upgrade the file. The handle is
	 * closed straight away.
	 */
	public void initialize() {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
		} finally {
			if (db != null)
				db.close();
		}
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getWritableDatabase();
		} finally {
		}
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getReadableDatabase();
		} finally {
		}
		return db;
	}
}
