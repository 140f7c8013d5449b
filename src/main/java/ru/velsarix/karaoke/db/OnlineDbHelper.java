/*
 * Opens the karaoke database file in dataDir/databases under a shared static name, and places that
 * file there beforehand. onCreate and onUpgrade do nothing, so the file must already exist.
 * initilize copies the bundled asset when DownloadBaseService.checkAndDownload() returns false and
 * no file is present. copyDatabaseFromAssets records the copied file's size through
 * DownloadBaseService.setLocalJson.
 */
package ru.velsarix.karaoke.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.Consts;
import ru.velsarix.karaoke.downloadservice.DownloadBaseService;

public class OnlineDbHelper extends SQLiteOpenHelper {

	/**
	 * Read by the constructor and by both copy methods, so it must be set before getInstance or
	 * any copy.
	 */
	public static String m_DbName = "karaoke.sqlite";

	public static void setDbName(String dbName) {
		m_DbName = dbName;
	}

	public OnlineDbHelper(Context context) {
		super(context, m_DbName, null, Consts.App.DB_VERSION);
	}

	public static OnlineDbHelper getInstance() {
		return new OnlineDbHelper(App.getInstance());
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}


	private static final String TAG = "DataBaseHelper";


	private static final String ASSET_DB_PATH = "databases";


	/**
	 * Copies from the assets only when checkAndDownload returns false and the target file is
	 * absent; an existing file is left untouched.
	 */
	private static void copyDatabase() throws IOException {
		Log.w(TAG, "copying database from assets...");

		String mDatabasePath = App.getInstance().getApplicationInfo().dataDir + "/" + "databases";
		String outFileName = mDatabasePath + "/" + m_DbName;

		if (!DownloadBaseService.checkAndDownload()) {
			File f = new File(outFileName);
			if (!f.exists()) {
				copyDatabaseFromAssets();
			}
		}
	}

	public static void copyDatabaseFromAssets() throws IOException {
		Log.w(TAG, "copying database from assets...");

		String mDatabasePath = App.getInstance().getApplicationInfo().dataDir + "/" + "databases";
		String assetsFileName = ASSET_DB_PATH + "/" + m_DbName;
		String outFileName = mDatabasePath + "/" + m_DbName;

		InputStream is = App.getInstance().getAssets().open(assetsFileName);

		FileOutputStream outs = null;
		try {
			File f = new File(mDatabasePath + "/");
			// Creates only the last directory level, which is enough because dataDir itself
			// already exists.
			if (!f.exists())
				f.mkdir();

			outs = new FileOutputStream(outFileName);
			writeExtractedFileToDisk(is, outs);

			File file = new File(outFileName);
			JSONObject soJsonUpdatedObject = new JSONObject();
			// Records the copied size as JSON, for example {"filesize":40960} for a 40960-byte
			// file.
			soJsonUpdatedObject.put("filesize", file.length());
			DownloadBaseService.setLocalJson(soJsonUpdatedObject.toString());

			Log.w(TAG, "database copy complete");
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closed here as well, as writeExtractedFileToDisk closes them only after a full copy.
			is.close();
			if (outs != null)
				outs.close();
		}

	}

	/**
	 * Copies in 1024-byte chunks until read returns no more bytes, then flushes and closes both
	 * streams.
	 */
	public static void writeExtractedFileToDisk(InputStream in, OutputStream outs) throws IOException {
		int length;
		byte[] buffer = new byte[1024];
		while ((length = in.read(buffer)) > 0) {
			outs.write(buffer, 0, length);
		}
		outs.flush();
		outs.close();
		in.close();
	}

	/**
	 * @throws IOException
	 */
	public static void initilize() throws IOException {
		copyDatabase();
	}
}
