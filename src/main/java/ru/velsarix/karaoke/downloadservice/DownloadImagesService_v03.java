/*
 * Keeps the stored menu images in step with an online JSON catalogue. onHandleIntent fetches the
 * catalogue and walks each folder's items. For each img_preview or img_big entry it downloads the
 * file only when needFileUpdate says so. It then rebuilds the local JSON from the entries that
 * were current or downloaded, and stores it with DownloadImagesService.setLocalJson so that
 * needFileUpdate can read it on the next run.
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

public class DownloadImagesService_v03 {
	private static final String TAG = "DownloadImagesService3";
	/**
	 * Read from the intent at the start of each onHandleIntent; when true, needFileUpdate forces
	 * every image to download.
	 */
	private Boolean mRefreshAll=false;
	
	protected void onHandleIntent(Intent intent) {
		try{
			mRefreshAll=intent.getBooleanExtra(DownloadImagesService.REFRESH_ALL_KEY, false);
			Log.i(TAG, "onHandleIntent");
			
			JSONObject jsonUpdatedObject=new JSONObject();

			String jsonUrl=App.getInstance().getString(R.string.jspn_url);
			if(!TextUtils.isEmpty(jsonUrl)) {
				Http http=new Http();
				String jsonOnlinePage=http.performGet(App.getInstance().getString(R.string.jspn_url));
				JSONObject jsonLocal=DownloadImagesService.getLocalJson();
				JSONObject jsonOnline= new JSONObject(jsonOnlinePage);
				// The rebuilt document starts as a menu key with an empty array; if the catalogue
				// has no menu, it is saved that way once all images are deleted.
				jsonUpdatedObject.put("menu", new JSONArray());
				if(jsonOnline.has("menu")) {
					JSONArray menuUpdatedObject=jsonUpdatedObject.getJSONArray("menu");
					JSONArray folders=jsonOnline.getJSONArray("menu");
					for(int i=0; i<folders.length(); i++) {
						JSONObject menuObject=folders.getJSONObject(i);
						// Only the first key of each menu object is taken as the folder name; an
						// empty object has no names and ends the whole pass.
						String folder=menuObject.names().getString(0);
						JSONObject jsonObject=new JSONObject();
						jsonObject.put(folder , new JSONArray());
						menuUpdatedObject.put(jsonObject);
						JSONArray jsonUpdatedArray=jsonObject.getJSONArray(folder);
						
						JSONArray jsonArray=menuObject.getJSONArray(folder);
						for(int j=0; j<jsonArray.length(); j++) {
							JSONObject itemObj=jsonArray.getJSONObject(j);
							if(itemObj.has("img_preview")) {
								JSONObject imgObject=itemObj.getJSONObject("img_preview");
								if(imgObject.has("path")) {
									String path=imgObject.getString("path");
									int changeTime=imgObject.getInt("file_time");
									// Short-circuit: download runs only when an update is needed,
									// and a failed download leaves the entry out of the rebuilt
									// JSON.
									if(!needFileUpdate(jsonLocal, folder, path, changeTime) || DownloadImagesService.download(path)) {
										JSONObject imgUpdatedObject=new JSONObject();
										imgUpdatedObject.put("path", path);
										imgUpdatedObject.put("file_time", changeTime);
										// Each variant becomes its own array item, so an online
										// item with both images turns into two local items;
										// needFileUpdate checks both keys on every item.
										jsonUpdatedArray.put(new JSONObject().put("img_preview", imgUpdatedObject));
									}
								}
							}
							if(itemObj.has("img_big")) {
								JSONObject imgObject=itemObj.getJSONObject("img_big");
								if(imgObject.has("path")) {
									String path=imgObject.getString("path");
									int changeTime=imgObject.getInt("file_time");
									if(!needFileUpdate(jsonLocal, folder, path, changeTime) || DownloadImagesService.download(path)) {
										JSONObject imgUpdatedObject=new JSONObject();
										imgUpdatedObject.put("path", path);
										imgUpdatedObject.put("file_time", changeTime);
										jsonUpdatedArray.put(new JSONObject().put("img_big", imgUpdatedObject));
									}
								}
							}
						}
					}
				} else {
					DownloadImagesService.deleteAllImages();
				}
				DownloadImagesService.setLocalJson(jsonUpdatedObject.toString());
			}
		} catch(Throwable ex) {
			// Any failure, such as a missing file_time, is only logged and skips setLocalJson, so
			// the previous local record is kept.
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Checks in order: the refresh flag, the file on disk, a local menu, the folder, then a local
	 * entry with the same path. Example: local file_time 100 against online 120 returns true, and
	 * equal values return false; a file on disk with no matching entry in its folder also returns
	 * false.
	 */
	private boolean needFileUpdate(JSONObject jsonLocal, String folder, String fileUrl, int onlineChangeTime) throws JSONException {
		if(mRefreshAll) {
			return true;
		}
		File localFile=new File(DownloadImagesService.getLocalFilePath(fileUrl));
		if(!localFile.exists()) {
			return true;
		}
		if(jsonLocal.has("menu")) {
			JSONArray menuUpdatedObject=jsonLocal.getJSONArray("menu");
			JSONArray jsonArray=null;
			for(int i=0; i<menuUpdatedObject.length(); i++) {
				JSONObject menuObject=menuUpdatedObject.getJSONObject(i);
				if(folder.equals(menuObject.names().getString(0))) {
					jsonArray = menuObject.getJSONArray(folder);
					break;
				}
			}
			
			if(jsonArray==null) {
				return true;
			}
			for(int j=0; j<jsonArray.length(); j++) {
				JSONObject itemObj=jsonArray.getJSONObject(j);
				if(itemObj.has("img_preview")) {
					String path=itemObj.getJSONObject("img_preview").getString("path");
					int changeTime=itemObj.getJSONObject("img_preview").getInt("file_time");
					if(path.equals(fileUrl)) {
						if(changeTime != onlineChangeTime) {
							return true;
						}
					}
				}
				if(itemObj.has("img_big")) {
					String path=itemObj.getJSONObject("img_big").getString("path");
					int changeTime=itemObj.getJSONObject("img_big").getInt("file_time");
					if(path.equals(fileUrl)) {
						if(changeTime != onlineChangeTime) {
							return true;
						}
					}
				}
			}
		} else {
			return true;
		}
		return false;
	}
}
