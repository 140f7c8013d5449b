/*
 * Loads the current table's song requests from a JSON web endpoint and turns them into
 * RequestSongItem objects. Each JSON object supplies only ids, flags and ordering, and the local
 * requests table then builds the returned list from them. The admin flag and table number are
 * passed to the base client.
 */
package ru.velsarix.karaoke.fragments.songs.online;

import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.Http;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.selvavio.interfaces.OnlineBaseClient;
import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.SongItem;

public class PhpClient extends OnlineBaseClient {


    public PhpClient(Boolean isAdmin, int currentTableNum) {
        super(isAdmin, currentTableNum);
    }

    @Override
    public void updateSongs(ArrayList<RequestSongItem> requestSongItems) {

    }

    @Override
    public void deleteSong(int tableNum, int songId) {

    }

    @Override
    public List<RequestSongItem> getSongsList() throws Exception {
        // The table in the query comes from the stored preference string, not from the constructor
        // argument, so a change of stored table affects the next fetch.
        String jsonPage = new Http().performGet(App.getInstance().getResources().getString(R.string.json_requests_url)
                + "?mode=getSongs&tablenum=" + AppPreferences.Requests.getTableNum());
        JSONArray jsonArray = new JSONArray(jsonPage);
        List<RequestSongItem> items = new ArrayList<>();
        // Expects the response body to be a JSON array of objects.
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject itemObj = jsonArray.getJSONObject(j);
            RequestSongItem item = new RequestSongItem();
            item.setSongId(itemObj.optInt("karaoke_id"));
            // executed must be the string "true" to count; getString throws if the key is absent,
            // unlike optInt, which gives 0.
            item.setExecuted("true".equals(itemObj.getString("executed")));
            item.setTableNum(itemObj.optInt("table_num"));
            item.setSortOrder(itemObj.optInt("sort_order"));
            items.add(item);
        }
        // The list returned is whatever the local requests table builds from these parsed items.
        return new RequestsTable().getSongsByJson(items);
    }

    @Override
    public void deleteExecutedSongs() {

    }

    @Override
    public void clearAllRequests() {

    }

    @Override
    public void addSongToTable(int tableNum, SongItem songItem, String comment) {

    }

    @Override
    public void changeTableAndDeleteAll(int newTableNum) {

    }

    @Override
    public void setAdminTable() {

    }

    @Override
    public void changeTableAndMoveSongs(int newTableNum) {

    }

    @Override
    public void deleteTable(int newTableNum) throws Exception {

    }

    @Override
    public void changeTable(int newTableNum) throws Exception {

    }

    @Override
    public Set<Integer> getConnectedTablesList() throws Exception {
        return null;
    }

    @Override
    public void ping() throws Exception {

    }

    @Override
    public void setSongExecuted(int tableNum, int songId) throws Exception {

    }

    @Override
    public void deleteSong(int songId) throws ParseException {

    }

    @Override
    public int getSongsCount() throws ParseException {
        return 0;
    }
}
