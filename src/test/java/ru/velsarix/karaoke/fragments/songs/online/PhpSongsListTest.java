/*
 * Checks the request list of JSON mode. Each screen test starts the site, copies the catalogue,
 * stores a table number in the preferences and shows PhpSongsListFragment in the main activity. It
 * then reads the rows from the adapter as "songId title". The round ordering of
 * RequestsTable.getSongsByJson is tested on its own with hand-built items.
 */
package ru.velsarix.karaoke.fragments.songs.online;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.velsarix.karaoke.AppInitializator;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.selvavio.interfaces.RequestSongItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The request list of JSON mode, read from json_requests_url and filled from the catalogue. */
public class PhpSongsListTest extends AppTestBase {

	@Test
	public void tableSeesItsRequestsWithCatalogueTitles() throws Exception {
		// The list fills asynchronously, so the count is awaited before any row is read.
		ListView list = showRequestsOfTable("2");
		waitFor(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("10312 Миллион алых роз", "1633 I Will Survive"), rows(list));
		assertTrue("sung already", ((RequestSongItem) list.getItemAtPosition(0)).isExecuted());
	}

	@Test
	public void adminSeesEveryTableInRounds() throws Exception {
		// Table "0" is the admin's number; it sees every table's requests.
		ListView list = showRequestsOfTable("0");
		waitFor(() -> list.getCount() == 6);
		assertEquals(Arrays.asList("2001 Bohemian Rhapsody", "11201 Группа крови", "10312 Миллион алых роз",
				"1633 I Will Survive", "11318 Хоп хей ла ла лей", "1402 Don't Go Breaking My Heart"), rows(list));
	}

	@Test
	public void getSongsByJsonTakesCircleCountSongsFromEachTableInTurn() throws Exception {
		// The titles come from the catalogue, which must be copied first.
		new AppInitializator().initialize();
		// CIRCLE_COUNT is 2: table 1's third request waits for the second round; a song the catalogue lacks is left out
		List<RequestSongItem> json = Arrays.asList(request(3, 11201, 1), request(1, 2001, 2), request(1, 1402, 3),
				request(1, 11318, 4), request(2, 1633, 5), request(3, 99999, 6));
		List<Integer> ids = new ArrayList<>();
		for (RequestSongItem item : new RequestsTable().getSongsByJson(json))
			ids.add(item.getSongId());
		// Traced: round one takes table 1's 2001 and 1402, then table 2's 1633, then table 3's
		// 11201, with 99999 dropped. Round two takes table 1's 11318. Table 3's sort order 1 still
		// comes after table 1, so tables go by ascending number.
		assertEquals(Arrays.asList(2001, 1402, 1633, 11201, 11318), ids);
	}

	private static ListView showRequestsOfTable(String tableNum) throws Exception {
		startSite();
		new AppInitializator().initialize();
		// Set before the activity is built, so the fragment starts with this table.
		AppPreferences.Requests.setTableNum(tableNum);
		OldMainActivtiy activity = Robolectric.buildActivity(OldMainActivtiy.class).setup().get();
		PhpSongsListFragment fragment = new PhpSongsListFragment();
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
		return (ListView) fragment.getView().findViewById(R.id.lvListSong);
	}

	/**
	 * Reads the adapter rather than the child views, so rows off screen count too.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			RequestSongItem item = (RequestSongItem) adapter.getItem(i);
			rows.add(item.getSongId() + " " + item.getTitle());
		}
		return rows;
	}

	private static RequestSongItem request(int tableNum, int songId, int sortOrder) {
		RequestSongItem item = new RequestSongItem();
		item.setTableNum(tableNum);
		item.setSongId(songId);
		item.setSortOrder(sortOrder);
		return item;
	}
}
