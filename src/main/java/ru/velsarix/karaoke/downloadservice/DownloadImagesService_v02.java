/*
 * Downloads the menu images described by the online JSON and rewrites the local record of what is
 * on disk. For each folder under menu, and for each item's img_preview and img_big, needFileUpdate
 * compares the online entry against the previously saved JSON. Current files are kept without
 * downloading, and the others go through DownloadImagesService.download. The new record lists only
 * entries that were current or downloaded successfully, and it replaces the old record at the end
 * of the run. An online JSON without menu deletes all images and saves an empty menu.
 */
package ru.velsarix.karaoke.downloadservice;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.Http;
import ru.velsarix.karaoke.R;

/**
 * Загружает меню из интернета в папку внутреннего хранилища
 */
public class DownloadImagesService_v02 {
	
	private static final String TAG = "DownloadImagesService2";

	/**
	 * Set from the intent at the start of each run and read by needFileUpdate; when true, every
	 * image counts as outdated.
	 */
	private Boolean m_RefreshAll = false;

	protected void onHandleIntent(Intent intent) {
		try {
			// принудительное обновление всех картинок
			m_RefreshAll = intent.getBooleanExtra(DownloadImagesService.REFRESH_ALL_KEY, false);
			Log.i(TAG, "onHandleIntent");
			JSONObject jsonUpdatedObject = new JSONObject();
			String jsonUrl = App.getInstance().getString(R.string.jspn_url);
			// With an empty URL nothing is fetched, and the saved JSON is left untouched.
			if (!TextUtils.isEmpty(jsonUrl)) {
				// онлайн json
				String jsonOnlinePage = new Http().performGet(App.getInstance().getString(R.string.jspn_url));
				// локальный json
				JSONObject jsonLocal = DownloadImagesService.getLocalJson();
				JSONObject jsonOnline = new JSONObject(jsonOnlinePage);
				// The saved record always has a menu object, even when it ends up empty.
				jsonUpdatedObject.put("menu", new JSONObject());
				if (jsonOnline.has("menu")) {
					JSONObject menuUpdatedObject = jsonUpdatedObject.getJSONObject("menu");
					JSONObject menuObject = jsonOnline.getJSONObject("menu");
					// имена папок
					JSONArray folders = menuObject.names();
					for (int i = 0; i < folders.length(); i++) {
						// Добавить имена существующих папок
						String folder = folders.getString(i);
						// Each online folder gets an array even if none of its images succeed, so
						// that needFileUpdate can find the folder on the next run.
						menuUpdatedObject.put(folder, new JSONArray());
						// список файлов в папке
						JSONArray jsonUpdatedArray = menuUpdatedObject.getJSONArray(folder);
						// список файлов в папке с он-лайн сервера
						JSONArray jsonArray = menuObject.getJSONArray(folder);
						// прочитать файл в список файлов
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject itemObj = jsonArray.getJSONObject(j);
							// path и file_time
							if (itemObj.has("img_preview")) {
								JSONObject imgObject = itemObj.getJSONObject("img_preview");
								if (imgObject.has("path")) {
									// путь к файлу
									String path = imgObject.getString("path");
									// getInt throws when file_time is missing or not a number,
									// which ends the whole run in the catch before anything is
									// saved.
									int changeTime = imgObject.getInt("file_time");

									// Short-circuit: when no update is needed, the entry is
									// recorded without a download; otherwise it is recorded only
									// if download returns true, so failed files drop out of the
									// new record.
									if (!needFileUpdate(jsonLocal, folder, path, changeTime)
											|| DownloadImagesService.download(path)) {
										// добавить нового файла
										JSONObject imgUpdatedObject = new JSONObject();
										imgUpdatedObject.put("path", path);
										imgUpdatedObject.put("file_time", changeTime);
										// Saved entries keep the online nesting under img_preview or
										// img_big, which needFileUpdate reads.
										jsonUpdatedArray.put(new JSONObject().put("img_preview", imgUpdatedObject));
									}
								}
							}

							// path и file_time
							if (itemObj.has("img_big")) {
								JSONObject imgObject = itemObj.getJSONObject("img_big");
								if (imgObject.has("path")) {
									// путь к файлу
									String path = imgObject.getString("path");
									int changeTime = imgObject.getInt("file_time");
									if (!needFileUpdate(jsonLocal, folder, path, changeTime)
											|| DownloadImagesService.download(path)) {
										JSONObject imgUpdatedObject = new JSONObject();
										imgUpdatedObject.put("path", path);
										imgUpdatedObject.put("file_time", changeTime);
										// Preview and big images of one item are stored as
										// separate objects in the same folder array, and
										// needFileUpdate checks both keys on each object.
										jsonUpdatedArray.put(new JSONObject().put("img_big", imgUpdatedObject));
									}
								}
							}
						}
					}
				} else { // удаление всего
					// Removes the whole menu folder; the record saved below then holds only an
					// empty menu.
					DownloadImagesService.deleteAllImages();
				}

				//запомнить новый json.
                DownloadImagesService.setLocalJson(jsonUpdatedObject.toString());
			}
		} catch (Throwable ex) {
			// Any failure, such as a network or parse error, is logged and leaves the previously
			// saved JSON in place, because saving happens only at the end of the try block.
			Log.e(TAG, ex.getMessage(), ex);

		}
	}

	/**
	 * Нужно загрузить файл?
	 */
	private boolean needFileUpdate(JSONObject jsonLocal, String folder, String url, int onlineChangeTime)
			throws JSONException {
		// принудительное скачивание?
		if (m_RefreshAll)
			return true;
		// Checks run in order: forced refresh, missing local file, no saved menu, then no saved
		// folder; any of these means the file is downloaded.
		File localFile = new File(DownloadImagesService.getLocalFilePath(url));
		if (!localFile.exists())
			return true;

		if (!jsonLocal.has("menu"))
			return true;
		JSONObject menuObject = jsonLocal.getJSONObject("menu");
		if (!menuObject.has(folder))
			return true;

		// список файлов в папке
		JSONArray jsonArray = menuObject.getJSONArray(folder);
		// Only an entry with the same path and a different file_time triggers a download. A
		// matching path with an equal time, or a path found in no entry of the folder, gives
		// false. Example: saved 100 and online 120 gives true.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject itemObj = jsonArray.getJSONObject(i);
			if (itemObj.has("img_preview")) {
				// файл
				String path = itemObj.getJSONObject("img_preview").getString("path");
				// время
				int changeTime = itemObj.getJSONObject("img_preview").getInt("file_time");
				if (path.equals(url) && changeTime != onlineChangeTime)
					return true;
			}
			if (itemObj.has("img_big")) {
				// файл
				String path = itemObj.getJSONObject("img_big").getString("path");
				// время
				int changeTime = itemObj.getJSONObject("img_big").getInt("file_time");
				if (path.equals(url) && changeTime != onlineChangeTime)
					return true;
			}
		}
		return false;
	}

}
