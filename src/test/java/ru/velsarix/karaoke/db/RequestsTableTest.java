package ru.velsarix.karaoke.db;

import android.database.sqlite.SQLiteDebug;

import org.junit.Test;

import java.util.List;

import ru.selvavio.interfaces.RequestSongItem;
import ru.velsarix.karaoke.AppInitializator;
import ru.velsarix.karaoke.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RequestsTableTest extends AppTestBase {

	/** The requests queue: the admin's list takes CIRCLE_COUNT (2) songs per table in turn; a table gets back its unsung ones. */
	@Test
	public void roundsPerTableAndNotExecutedSongs() throws Exception {
		new AppInitializator().initialize();
		RequestsTable requests = new RequestsTable();
		requests.addSong(2, 1230);
		requests.addSong(1, 1012);
		requests.addSong(1, 1013);
		requests.addSong(1, 1107);
		assertEquals("1/1012 1/1013 2/1230 1/1107", rows(requests.getSongs()));

		requests.setSongStateExecuted(1013, 1);
		assertEquals("1/1012 1/1107", rows(requests.getNotExecutedSongs(1)));
		assertEquals("2/1230", rows(requests.getNotExecutedSongs(2)));
		// a song is requested once: ordering it for another table moves it there
		requests.addSong(2, 1012);
		assertEquals("1/1013 1/1107 2/1230 2/1012", rows(requests.getSongs()));
	}

	/** Each request operation, and the favourite toggle of the requests list, closes the database it opened. */
	@Test
	public void operationsLeaveNoDatabaseOpen() throws Exception {
		new AppInitializator().initialize();
		System.gc();
		int open = SQLiteDebug.getDatabaseInfo().dbStats.size();
		RequestsTable requests = new RequestsTable();
		requests.addSong(1, 1012);
		requests.setSongOrder(1012, 1, 5);
		requests.getSongs();
		requests.deleteById(1012);
		new KaraokeTracksTable().setIsFavorite("1012", true);
		assertTrue("databases left open", SQLiteDebug.getDatabaseInfo().dbStats.size() <= open);
	}

	private static String rows(List<RequestSongItem> items) {
		StringBuilder b = new StringBuilder();
		for (RequestSongItem item : items) b.append(' ').append(item.getTableNum()).append('/').append(item.getSongId());
		return b.toString().trim();
	}
}
