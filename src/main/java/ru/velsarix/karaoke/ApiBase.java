/*
 * Fetches the menu JSON over HTTP from the URL in the jspn_url string resource, keeps the last
 * full download in app storage as a fallback, and parses the JSON into bar menu items and category
 * lists. Both loadJsonPage variants fall back to getLocalJsonPage on any failure, and
 * getLocalJsonPage yields an empty object when nothing is cached. A version number picks the JSON
 * layout: a "menu" object below 3, a "menu" array of single-key objects for 3 and 4, and a
 * "sections" array with optional tabs from 5 up.
 */
package ru.velsarix.karaoke;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsarix.karaoke.common.FileUtils;
import ru.velsarix.karaoke.fragments.CategoriesData;
import ru.velsarix.karaoke.imageloaders.ListImageLoader;

public class ApiBase {

    /**
     * Selects which image paths getBarMenuItem copies into an item: both preview and big, only
     * big, or only preview.
     */
    public static final int USE_BOTH_IMAGES_FOLDERS=0;
    public static final int USE_BIG_IMAGES_FOLDER=1;
    public static final int USE_PREVIEW_IMAGES_FOLDER=2;
    private final static String TAG = "ApiBase";

    /**
     * Path of the copy of the last JSON downloaded by the no-argument loadJsonPage; built per
     * instance, so App.getInstance must already be the running application for getFilesDir to
     * resolve.
     */
    public final String LAST_LOADED_JSON_PATH = App.getInstance().getFilesDir() + File.separator + "last_loaded_json";

    /**
     * Chooses the layout loadBarMenuItems parses: below 5 the "menu" array, otherwise "sections";
     * the base value 4 selects the menu layout, and subclasses may override it.
     */
    public int getJsonVersion(){
        return 4;
    }

    /**
     * Requests the page for one section and optional tab by appending URL-encoded cat_name and
     * sub_name query parameters; any exception, network or encoding, is logged and replaced by the
     * cached local page. Unlike the no-argument overload, this response is not written to the
     * local copy.
     */
    public String loadJsonPage(String section,String tab) {
        String res="";
        try {
            String params="?cat_name="+URLEncoder.encode(section, "UTF-8");
            // A null or empty tab leaves out sub_name, so the request covers the whole section.
            if(!TextUtils.isEmpty(tab))
                params+="&sub_name="+URLEncoder.encode(tab, "UTF-8");

            String url=App.getInstance().getString(R.string.jspn_url)+params;

             if (TextUtils.isEmpty(url)) {
                    res = getLocalJsonPage();
                }
                else{
                    Http http = new Http();
                    res = http.performGet(url);
                    // Strips any byte order mark characters so the returned text starts directly
                    // with the JSON.
                    res=res.replace("\uFEFF","");
                }

        } catch (Throwable ex) {
            AppLog.e(null, ex);
            res = getLocalJsonPage();
        }
        return res;
    }

    /**
     * Fetches the full page without query parameters and saves the raw response as the local
     * fallback before returning it; on failure returns that saved copy instead.
     */
    public String loadJsonPage() {
        String res="";
        try {
            String url = App.getInstance().getString(R.string.jspn_url);
            if (TextUtils.isEmpty(url)) {
                res = getLocalJsonPage();
            } else {
                Http http = new Http();
                res = http.performGet(url);
                // Saved before the byte order mark is stripped; getLocalJsonPage strips it again
                // when reading the copy back.
                setLocalJson(res);
                res=res.replace("\uFEFF","");
            }

        } catch (Throwable ex) {
            AppLog.e(null, ex);
            res = getLocalJsonPage();
        }
        return res;
    }

    /**
     * Write failures are only logged and never reach the caller.
     */
    public void setLocalJson(String jsonText){
        try {
            FileUtils.writeToFile(LAST_LOADED_JSON_PATH, jsonText);
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(),ex);
        }
    }

    /**
     * Returns "{}" when no copy exists or reading fails, so callers can always build a JSONObject
     * from the result, though it then holds no menu data.
     */
    public String getLocalJsonPage() {
        String res = "";

        try {
            File file = new File(LAST_LOADED_JSON_PATH);
            if (!file.exists()) {
                res =new JSONObject().toString();
            } else
                res = FileUtils.readFileText(file.getAbsolutePath());
            res=res.replace("\uFEFF","");
        } catch (Throwable e) {
            res = new JSONObject().toString();
        }

        return  res;
    }

    /**
     * Clears both image caches, loads the page for section and tab, and converts the matching
     * entries; a fallback "{}", a missing "menu" key or no matching tab gives an empty list, while
     * malformed JSON throws.
     */
    public BarMenuItemsListData loadBarMenuItems(String section,String tab,int imgFoldersUsing) throws Exception {
        BarMenuItemsListData res = new BarMenuItemsListData();

        ListImageLoader.getInstance().clearDiskCache();
        ListImageLoader.getInstance().clearMemoryCache();

        String json=loadJsonPage(section,tab);
        JSONObject jsonObject = new JSONObject(json);
        // With the base version 4 this branch runs, and section only shapes the request query;
        // matching below uses tab alone.
        if (getJsonVersion() < 5) {
            if (jsonObject.has("menu")) {


                JSONArray menuUpdatedObject = jsonObject.getJSONArray("menu");

                JSONObject menuObject = null;
                String jSonSection = "";
                JSONArray jsonArray = null;
                // Here "menu" is an array of objects each keyed by one tab name, e.g.
                // [{"drinks":[...]},{"food":[...]}]; with tab "food" the loop stops at the second
                // object and its array supplies the items. Only the first key of each object is
                // compared, and tab must be non-null.
                for (int i = 0; i < menuUpdatedObject.length(); i++) {
                    menuObject = menuUpdatedObject.getJSONObject(i);
                    jSonSection = menuObject.names().getString(0);
                    if (tab.equals(jSonSection)) {
                        jsonArray = menuObject.getJSONArray(tab);

                        break;
                    }
                }

                // No matching tab leaves jsonArray null and the result empty.
                if (jsonArray != null)
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject itemObj = jsonArray.getJSONObject(j);
                        BarMenuItem item = getBarMenuItem(imgFoldersUsing, itemObj);
                        res.getItems().add(item);
                    }
                return res;
            }
        } else if (jsonObject.has("sections")) {
            // Reached only when getJsonVersion returns 5 or more.
            readSections(jsonObject, section, tab, res, imgFoldersUsing);
        }

        return res;
    }

    /**
     * Copies text fields, each defaulting to an empty string when missing, then the image paths
     * allowed by imgFoldersUsing. Each image entry must be an object and contributes only if it
     * has a "path"; a non-object value throws JSONException. For example USE_BIG_IMAGES_FOLDER
     * with both img_preview and img_big present sets only the big image source.
     */
    @NonNull
    private static BarMenuItem getBarMenuItem(int imgFoldersUsing, JSONObject itemObj) throws JSONException {
        BarMenuItem item = new BarMenuItem();
        item.setName(itemObj.optString("name", ""));
        item.setTitle(itemObj.optString("title", ""));
        item.setDescription(itemObj.optString("description", ""));
        item.setCost(itemObj.optString("cost", ""));
        item.setWeight(itemObj.optString("weight", ""));
        if (itemObj.has("img_preview")
                && (imgFoldersUsing == USE_PREVIEW_IMAGES_FOLDER || imgFoldersUsing == USE_BOTH_IMAGES_FOLDERS)) {
            if(itemObj.getJSONObject("img_preview").has("path")) {
                String path=itemObj.getJSONObject("img_preview").getString("path");
                item.setPreviewImgSrc(path);
            }
        }
        if (itemObj.has("img_big")
                && (imgFoldersUsing == USE_BIG_IMAGES_FOLDER || imgFoldersUsing == USE_BOTH_IMAGES_FOLDERS))
            if(itemObj.getJSONObject("img_big").has("path")) {
                String path=itemObj.getJSONObject("img_big").getString("path");
                item.setBigImgSrc(path);
            }
        return item;
    }

    /**
     * Walks every entry of the required "sections" array and reads items from each one whose name
     * equals section, so sections sharing a name append their items in order. Each matching
     * section needs a boolean has_tabs: true reads the named tab, false reads the section's own
     * "images"; a missing key throws JSONException.
     */
    public static void readSections(JSONObject jsonOnline,String section,String tab,
                                     BarMenuItemsListData res, int imgFoldersUsing) throws JSONException {
        JSONArray sections= jsonOnline.getJSONArray("sections");
        for(int i = 0; i < sections.length(); i++){
            JSONObject s = sections.getJSONObject(i);
            String sectionName=s.getString("name");
            if(sectionName.equals(section)){
                if(s.getBoolean("has_tabs")){
                    readTabs(s, tab, res, imgFoldersUsing);
                }else{
                    readImages(s,res,imgFoldersUsing);
                }
            }
        }

    }

    /**
     * Appends the images of every tab whose name equals tab; a null tab matches nothing because
     * equals is called on the tab name.
     */
    private static void readTabs(JSONObject jsonOnline,String tab,
                                    BarMenuItemsListData res,int imgFoldersUsing) throws JSONException {
        JSONArray tabs= jsonOnline.getJSONArray("tabs");
        for(int i = 0; i < tabs.length(); i++){
            JSONObject t=tabs.getJSONObject(i);
            String t_name=t.getString("name");
            if(t_name.equals(tab)){
                readImages(t,res,imgFoldersUsing);
            }
        }
    }

    /**
     * Converts each element of the required "images" array through getBarMenuItem and appends it
     * in array order.
     */
    private static void readImages(JSONObject jsonOnline,
                                   BarMenuItemsListData res,int imgFoldersUsing) throws JSONException {
        JSONArray imgs= jsonOnline.getJSONArray("images");
        for(int i = 0; i < imgs.length(); i++){
            JSONObject imgObj = imgs.getJSONObject(i);
            BarMenuItem item = getBarMenuItem(imgFoldersUsing,imgObj);

            res.getItems().add(item);
        }
    }

    /**
     * Builds parallel title and folder lists for the category named by the TAG argument, which
     * shadows the class's log tag. A fresh ApiBase runs the no-argument loadJsonPage, so this call
     * also refreshes the cached copy. Any failure is stored through setError rather than thrown,
     * and entries added before it stay in the lists.
     */
    public static CategoriesData loadCategories(int jsonVersion ,String TAG) {
        CategoriesData res = new CategoriesData();

        if (jsonVersion < 3) {
            try {
                ApiBase api = new ApiBase();
                String jsonText = api.loadJsonPage();
                JSONObject jsonObject = new JSONObject(jsonText);
                if (jsonObject.has("menu")) {
                    JSONObject menuObject = jsonObject.getJSONObject("menu");
                    JSONArray jsonArray = menuObject.names();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        String name = jsonArray.getString(j);


                        // Below version 3 "menu" is an object whose keys carry the category
                        // prefix; with TAG "bar" the key "bar_drinks" adds title "drinks" and
                        // folder "bar_drinks", and keys without the prefix are skipped.
                        if (name.startsWith(TAG + "_")) {
                            res.getTitles().add(name.substring(TAG.length() + 1));
                            res.getFolders().add(name);
                        }
                    }
                }
            } catch (Throwable ex) {
                res.setError(ex);
            }
        } else {
            try {
                if(jsonVersion < 5){
                    ApiBase api = new ApiBase();
                    String jsonText = api.loadJsonPage();
                    JSONObject jsonObject = new JSONObject(jsonText);
                    JSONArray jsonArray;
                    JSONObject menuObject;
                    String name;
                    if (jsonObject.has("menu")) {
                        jsonArray = jsonObject.getJSONArray("menu");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            menuObject = jsonArray.getJSONObject(i);
                            // Same prefix rule as above, applied to the first key of each object
                            // in the "menu" array.
                            name = menuObject.names().getString(0);

                            if (name.startsWith(TAG + "_")) {
                                res.getTitles().add(name.substring(TAG.length() + 1));
                                res.getFolders().add(name);
                            }
                        }
                    }
                }else{
                    ApiBase api = new ApiBase();
                    String jsonText = api.loadJsonPage();
                    JSONObject jsonObject = new JSONObject(jsonText);
                    if(jsonObject.has("sections")){
                        // From version 5 the section named TAG lists its tabs; each tab adds its
                        // title as the display title and its name as the folder, and both keys are
                        // required.
                        JSONArray sections= jsonObject.getJSONArray("sections");
                        for(int i = 0; i < sections.length(); i++){
                            JSONObject sectionObject=sections.getJSONObject(i);
                            String section_name=sectionObject.getString("name");
                            if(TAG.equals(section_name)){
                                JSONArray tabs=sectionObject.getJSONArray("tabs");
                                for(int j = 0 ; j < tabs.length() ; j++){
                                    JSONObject tabObject=tabs.getJSONObject(j);
                                    String tab_name=tabObject.getString("name");
                                    String tab_title=tabObject.getString("title");
                                    res.getTitles().add(tab_title);
                                    res.getFolders().add(tab_name);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                res.setError(ex);
            }
        }
        return res;
    }

    /**
     * Loader for the layout where "menu" is an object keyed by folder and image entries are plain
     * path strings. It reads the URL through the given context, has no local fallback and lets
     * network and parsing errors propagate; an empty URL, missing "menu" or unknown folder returns
     * an empty list. Image caches are cleared first, as in loadBarMenuItems.
     */
    public BarMenuItemsListData loadBarMenuItemsOld(Context context, String folder, int imgFoldersUsing) throws JSONException, IOException {


        BarMenuItemsListData res = new BarMenuItemsListData();


        ListImageLoader.getInstance().clearDiskCache();
        ListImageLoader.getInstance().clearMemoryCache();

        String url = context.getString(R.string.jspn_url);
        if (!TextUtils.isEmpty(url)) {
            Http http = new Http();
            String jsonText = http.performGet(url);

            JSONObject jsonObject = new JSONObject(jsonText);
            if (jsonObject.has("menu")) {
                JSONObject menuObject = jsonObject.getJSONObject("menu");

                if (menuObject.has(folder)) {
                    JSONArray jsonArray = menuObject.getJSONArray(folder);

                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject itemObj = jsonArray.getJSONObject(j);
                        BarMenuItem item = new BarMenuItem();
                        // Unlike getBarMenuItem, only image sources are copied here; name, title
                        // and the other text fields stay unset.
                        if (itemObj.has("img_preview")
                                && (imgFoldersUsing == USE_PREVIEW_IMAGES_FOLDER || imgFoldersUsing == USE_BOTH_IMAGES_FOLDERS))
                            item.setPreviewImgSrc(itemObj.getString("img_preview"));
                        if (itemObj.has("img_big")
                                && (imgFoldersUsing == USE_BIG_IMAGES_FOLDER || imgFoldersUsing == USE_BOTH_IMAGES_FOLDERS))
                            item.setBigImgSrc(itemObj.getString("img_big"));

                        res.getItems().add(item);
                    }
                }

            }
        }

        return res;


    }
}
