package ru.velsarix.karaoke.downloadservice;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.Http;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.FileUtils;
import ru.velsarix.karaoke.db.LocalDbHelper;
import ru.velsarix.karaoke.db.OnlineDbHelper;

/**
 * Сервис загрузки базы данных
 */
public class DownloadBaseService extends IntentService {
	private static final String TAG = "DownloadBaseService";

	public DownloadBaseService() {
		super("DownloadBaseService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		checkAndDownload();
	}

	/**
	 * Проверить и скачать файл базы
	 */
	public static Boolean checkAndDownload() {
		Log.i(TAG, "onHandleIntent");
		try {
			if (!Http.isOnline(App.getInstance()))
				return false;
			JSONObject jsonUpdatedObject = new JSONObject();
			String jsonUrl = App.getInstance().getString(R.string.db_url);
			if (TextUtils.isEmpty(jsonUrl))
				return false;
			// онлайн json
			String jsonOnlinePage = new Http().performGet(jsonUrl);
			// локальный json
			JSONObject jsonLocal = getLocalJson();
			JSONObject jsonOnline = new JSONObject(jsonOnlinePage);
			// Запрашиваемый файл не обнаружен
			if (jsonOnline.has("error"))
				return false;
			// getInt and getString throw when a key is missing; the catch below then makes the
			// method return false.
			int fileTimeOnline = jsonOnline.getInt("filetime");
			int fileSizeOnline = jsonOnline.getInt("filesize");
			String filePathOnline = jsonOnline.getString("filepath");
			int fileTimeLocal = jsonLocal.has("filetime") ? jsonLocal.getInt("filetime") : 0;
			int fileSizeLocal = jsonLocal.has("filesize") ? jsonLocal.getInt("filesize") : 0;
			String filePathLocal = jsonLocal.has("filepath") ? jsonLocal.getString("filepath") : "";
			// The database is downloaded only when the online time or size differs from the local
			// record. The metadata file is rewritten only after the new database has been
			// downloaded and renamed into place, so a failed download keeps the previous record.
			if((fileTimeOnline != fileTimeLocal || fileSizeOnline != fileSizeLocal) && download(filePathOnline)) {
				jsonUpdatedObject.put("filetime",fileTimeOnline);
				jsonUpdatedObject.put("filesize", fileSizeOnline);
				jsonUpdatedObject.put("filepath", filePathOnline);
				setLocalJson(jsonUpdatedObject.toString());
			}
		} catch (Throwable ex) {
			Log.e(TAG, ex.getLocalizedMessage(), ex);
			return false;
		}
		// True means the check ran without an exception; it does not say whether the database file
		// was replaced.
		return true;
	}

    private static boolean download(String path) {
        int count;
        URL url;
        HttpURLConnection c = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            url = new URL(path);
            // download the file
            c = (HttpURLConnection) url.openConnection();
            c.connect();
            // expect HTTP 200 OK
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            input = c.getInputStream();
            String localFilePath = getLocalFilePath();
            // The download goes to a "_tmp" sibling so the current database stays readable, which
            // copyFavorites needs, until the rename.
            String tmpPath = localFilePath + "_tmp";
            File fileTmp = new File(tmpPath);
            FileUtils.checkDirPath(fileTmp.getParent());
            fileTmp.delete();
            output = new FileOutputStream(fileTmp);
            byte data[] = new byte[4096];
            // скачиваем файл на диск
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            // Favorites are copied while the old database is still at localFilePath and the new
            // one is still the temp file.
            copyFavorites(fileTmp);
            File file = new File(localFilePath);
            // The target is deleted first because File.renameTo behaviour with an existing target
            // depends on the platform.
            file.delete();

            // On a failed rename the temp file is left on disk and false is returned.
            return (fileTmp.renameTo(file));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ex) {
            }

            if (c != null)
                c.disconnect();
        }
        return false;
    }

	// копирует избранное из старой базы в новую.
	private static void copyFavorites(File newFile) {
		// Only rows with favorite == 1 are carried over, matched by karaoke_id. Ids absent from
		// the new database update zero rows and are dropped. Any exception is reported, and the
		// download still counts as successful without favorites.
		LocalDbHelper oldHelper = LocalDbHelper.getInstance();
		SQLiteDatabase oldDb = null;
		SQLiteDatabase newDb = null;
		Cursor c = null;
		try {
			oldDb = oldHelper.getReadableDatabase();
			newDb = SQLiteDatabase.openOrCreateDatabase(newFile.getAbsolutePath(), null);
			c = oldDb.query("karaoke_tracks", null, null, null, null, null, null);
			int ind = c.getColumnIndex("favorite");
			int indIndx = c.getColumnIndex("karaoke_id");
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(indIndx);
					Boolean isFav = (c.getInt(ind) == 1);
					if (isFav) {
						ContentValues values = new ContentValues();
						values.put("favorite", true);

						newDb.update("karaoke_tracks", values, "karaoke_id=?",
								new String[] { Integer.toString(id) });
					}
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			AppLog.e(null, ex);
		} finally {
			if (c != null)
				c.close();
			if (oldDb != null)
				oldDb.close();
			if (newDb != null)
				newDb.close();
		}
	}

	/**
	 * Возвращает путь к локальному файлу базы данных
	 */
	public static String getLocalFilePath() {
		// The database file lives in dataDir/databases. mkdir creates only that last directory
		// level.
		String localFilePath = App.getInstance().getApplicationInfo().dataDir + "/databases";
		// DODO: проверить создание папки.
		File f = new File(localFilePath + "/");
		if (!f.exists()) {
			f.mkdir();
		}
		return localFilePath + "/" + OnlineDbHelper.m_DbName;
	}

	/**
	 * Запоминает локальное значение JSON, скачанное из интернета
	 */
	public static void setLocalJson(String jsonPage) {
		try {
			// The db name and "db_json" are joined with no separator. For example, a name "x.db"
			// gives "x.dbdb_json".
			String localFilePath = App.getInstance().getFilesDir() + File.separator + OnlineDbHelper.m_DbName + "db_json";
			FileUtils.writeToFile(localFilePath, jsonPage);
		} catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

	}

	/**
	 * Возвращает локальное значение данных формата JSON
	 */
	private static JSONObject getLocalJson() {
		try {
			String localFilePath = App.getInstance().getFilesDir() + File.separator + OnlineDbHelper.m_DbName + "db_json";
			File file = new File(localFilePath);
			if (!file.exists())
				return new JSONObject();
			JSONObject jsonPage = new JSONObject(FileUtils.readFileText(file.getAbsolutePath()));
			return jsonPage;
		} catch (Throwable e) {
			// An unreadable or malformed file gives an empty object, so the local time, size and
			// path fall back to 0 and "".
			return new JSONObject();
		}
	}

}
