/*
 * Downloads the images listed in an online JSON catalogue made of sections, optional tabs and
 * images. onHandleIntent fetches the catalogue, hands it to Api.setLocalJson and loads the
 * previously stored copy. readSections, readTabs and readImages walk the online tree and pair each
 * node with the local node of the same name through findJsonObject. readImage passes both image
 * variants to DownloadImagesService.download, and the online document is then stored whole as the
 * new local copy.
 */
package ru.velsarix.karaoke.downloadservice;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsarix.karaoke.Api;
import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.Http;
import ru.velsarix.karaoke.R;

public class DownloadImagesService_v05 {
	private static final String TAG = "DownloadImagesService5";
	private Boolean mRefreshAll=false;
	
	protected void onHandleIntent(Intent intent) {
		try{
			mRefreshAll=intent.getBooleanExtra(DownloadImagesService.REFRESH_ALL_KEY, false);
			Log.i(TAG, "onHandleIntent");
			

			String jsonUrl=App.getInstance().getString(R.string.jspn_url);
			if(!TextUtils.isEmpty(jsonUrl)) {
				Http http=new Http();
				// Every U+FEFF byte-order mark is stripped from the page before it is stored or
				// parsed.
				String jsonOnlinePage=http.performGet(App.getInstance().getString(R.string.jspn_url)).replace("\uFEFF", "");
				Api api=new Api();
				api.setLocalJson(jsonOnlinePage);
				// A missing or unreadable local copy falls back to an empty object, so no local
				// section matches and each online node is paired with null.
				JSONObject jsonLocal=new JSONObject();
				try {
					jsonLocal=DownloadImagesService.getLocalJson();
				} catch(Throwable ex) {
					ex.printStackTrace();
				}
				JSONObject jsonOnline= new JSONObject(jsonOnlinePage);
				if(jsonOnline.has("sections")) {
					readSections(jsonOnline, jsonLocal);
				} else {
					DownloadImagesService.deleteAllImages();
				}
				// Reached only if the walk did not throw; any JSONException above skips this save.
				DownloadImagesService.setLocalJson(jsonOnline.toString());
			}
		} catch(Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Linear search that returns the first object whose field equals value, or null for a null
	 * array or no match; a missing field reads as an empty string.
	 */
	private static JSONObject findJsonObject(JSONArray lsections, String field, String value) throws JSONException {
		if(lsections != null) {
			for(int i=0; i<lsections.length(); i++) {
				JSONObject jsonObject=lsections.getJSONObject(i);
				if(jsonObject.optString(field, "").equals(value)){
					return jsonObject;
				} else {
					continue;
				}
			} 
		} else {
			return null;
		}
		
		return null;
	}

	private void readSections(JSONObject jsonOnline, JSONObject jsonLocal) throws JSONException {
		JSONArray sections =  jsonOnline.getJSONArray("sections");
		JSONArray lsections=null;
		if(jsonLocal.has("sections")) {
			lsections =  jsonLocal.getJSONArray("sections");
		} else {
			lsections=null;
		}
		for(int i=0; i<sections.length(); i++) {
			JSONObject sectionObj=sections.getJSONObject(i);
			String sectionName=sectionObj.getString("name");
			JSONObject lsection=findJsonObject(lsections, "name", sectionName);
			
			// has_tabs is required, and a section without it ends the pass; tabbed sections hold
			// tabs, the others hold images directly.
			if(sectionObj.getBoolean("has_tabs")) {
				readTabs(sectionObj, lsection);
			} else {
				readImages(sectionObj, lsection);
			}
		}
	}

	private void readTabs(JSONObject jsonOnline, JSONObject jsonLocal) throws JSONException {
		JSONArray tabs = jsonOnline.getJSONArray("tabs");
		JSONArray ltabs=null;
		// A matched local node must carry the same array key or getJSONArray throws; a null local
		// node leaves nothing to compare.
		if(jsonLocal == null) {
			ltabs = null;
		} else {
			ltabs = jsonLocal.getJSONArray("tabs");
		}
		for(int i=0; i<tabs.length(); i++) {
			JSONObject tabObj=tabs.getJSONObject(i);
			String tabName=tabObj.getString("name");
			JSONObject ltab = findJsonObject(ltabs, "name", tabName);
			readImages(tabObj, ltab);
		}
	}

	private void readImages(JSONObject jsonOnline, JSONObject jsonLocal) throws JSONException {
		JSONArray imgs=jsonOnline.getJSONArray("images");
		JSONArray limgs=null;
		if(jsonLocal == null) {
			limgs = null;
		} else {
			limgs = jsonLocal.getJSONArray("images");
		}
		for(int i=0; i<imgs.length(); i++) {
			JSONObject imgObj=imgs.getJSONObject(i);
			String imgName=imgObj.getString("name");
			JSONObject limg = findJsonObject(limgs, "name", imgName);
			readImage(imgObj, limg, "img_preview");
			readImage(imgObj, limg, "img_big");
		}
	}

	/**
	 * imgName picks img_preview or img_big; every online image needs both, each with path and
	 * file_time, or the pass ends.
	 */
	private void readImage(JSONObject imgObj, JSONObject jsonLocal, String imgName) throws JSONException {
		JSONObject imgsObject=imgObj.getJSONObject(imgName);
		String path=imgsObject.getString("path");
		int changeTime=imgsObject.getInt("file_time");
		
		Boolean needLoad=true;
		if(jsonLocal != null) {
			JSONObject limgsObject=jsonLocal.getJSONObject(imgName);
			String lpath=limgsObject.getString("path");
			int lchangeTime=limgsObject.getInt("file_time");
			if(lchangeTime != changeTime || !lpath.equals(path)) {
				needLoad=true;
			} else {
				needLoad=false;
			}
		} else {
			needLoad=true;
		}
		DownloadImagesService.download(path);
	}
}
