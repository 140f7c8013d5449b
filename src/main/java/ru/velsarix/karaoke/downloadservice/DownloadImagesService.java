/*
 * Provides the shared pieces for downloading menu images. onHandleIntent passes each request to a
 * handler chosen by the JSON version, and handlers such as DownloadImagesService_v02 use download,
 * getLocalFilePath and the stored JSON record. Each URL maps to a file under the app files
 * directory, named by the URL path. The file is written to a _tmp sibling first and then renamed
 * into place. The record kept in the file named json describes what is on disk between runs.
 */
package ru.velsarix.karaoke.downloadservice;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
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

import ru.velsarix.karaoke.Api;
import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.common.FileUtils;

/**
 * Загружает меню из интернета в папку внутреннего хранилища
 */
public class DownloadImagesService extends IntentService {
	
	private static final String TAG = "DownloadImagesService";

	/**
	 * Intent extra key for a boolean; when it is true, the handler downloads every image again
	 * regardless of the saved times.
	 */
	public static final String REFRESH_ALL_KEY = "REFRESH_ALL_KEY";
	
	public DownloadImagesService() {
		super("DownloadImagesService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Version mapping: 1 goes to v01 and 2 to v02. Any other value below 5 (3, 4, and also 0
        // or negatives) goes to v03, and 5 or more goes to v05. getJsonVersion is called again for
        // each comparison.
        if(new Api().getJsonVersion() == 1)
            new DownloadImagesService_v01().onHandleIntent(intent);
        else if(new Api().getJsonVersion() == 2)
            new DownloadImagesService_v02().onHandleIntent(intent);
        else if(new Api().getJsonVersion() < 5)
            new DownloadImagesService_v03().onHandleIntent(intent);
        else
            new DownloadImagesService_v05().onHandleIntent(intent);
	}
	
    // скачивание по урлу в локальное хранилище. путь само-определяемый.
    public static boolean download(String path) {
        int count;
        URL url;
        HttpURLConnection c = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // An empty or null path returns false before any connection is opened.
            if (TextUtils.isEmpty(path))
                return false;
            url = new URL(path);
            // download the file
            c = (HttpURLConnection) url.openConnection();
            c.connect();
            // expect HTTP 200 OK
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            input = c.getInputStream();
            // определить имя файла на диске и удалить старый файл, если он есть
            String localFilePath = getLocalFilePath(path);
            // After canonicalization, the target must stay under the files directory; a URL path
            // whose .. segments climb out of it is refused with false.
            if (!isInsideFilesDir(localFilePath))
                return false;
            File file = new File(localFilePath);

            // The old copy is removed before the new bytes are written, so a download that fails
            // after this point leaves no local file for that URL.
            file.delete();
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
            file.delete();
            // The result of renameTo is returned; the _tmp file is moved into place only after the
            // stream has been read to its end.
            return (fileTmp.renameTo(file));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // Close errors are ignored, and the connection is still disconnected afterwards.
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

    
    private static boolean isInsideFilesDir(String localFilePath) throws IOException {
        // The trailing separator in base stops a sibling directory whose name merely begins with
        // the files directory name from matching the prefix.
        String base = App.getInstance().getFilesDir().getCanonicalPath() + File.separator;
        return new File(localFilePath).getCanonicalPath().startsWith(base);
    }

    /**
     * Удаляет все скачанные файлы из папки
     */
    public static void deleteAllImages() {
        // Only the menu subfolder is removed; the saved json file stays.
        File menuDir = new File(App.getInstance().getFilesDir().getPath() + File.separator + "menu" + File.separator);
        if (menuDir.exists())
            FileUtils.deleteDir(menuDir);
    }
    
    /**
     * Возвращает путь к локальному файлу
     */
    public static String getLocalFilePath(String url) {
        Uri uri = Uri.parse(url);
        // Only the encoded path is used, so query and fragment are ignored and URLs that differ
        // only in them share one file; percent escapes stay as written.
        String subPath = uri.getEncodedPath();
        String res = App.getInstance().getFilesDir().getPath() + File.separator + subPath;
        // Example: a URL path /menu/a.png joins to <files>//menu/a.png, which collapses to
        // <files>/menu/a.png. A triple slash needs two passes, because replace works on
        // non-overlapping pairs.
        while (res.lastIndexOf("//") != -1)
            res = res.replace("//", "/");

        return res;
    }

    /**
     * Запоминает локальное значение JSON, скачанное из интернета
     */
    public static void setLocalJson(String jsonPage) {
        try {
            // Write errors are only logged, so callers cannot tell that the record was not saved.
            String localFilePath = App.getInstance().getFilesDir() + File.separator + "json";
            FileUtils.writeToFile(localFilePath, jsonPage);
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

    }

    /**
     * Возвращает локальное значение данных формата JSON
     */
    public static JSONObject getLocalJson() {
        try {
            String localFilePath = App.getInstance().getFilesDir() + File.separator + "json";
            File file = new File(localFilePath);
            if (!file.exists())
                return new JSONObject();
            // A leading byte order mark is stripped before parsing; a missing file or any read or
            // parse error yields an empty object.
            JSONObject jsonPage = new JSONObject(FileUtils.readFileText(file.getAbsolutePath()).replace("\ufeff", ""));
            return jsonPage;
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

}
