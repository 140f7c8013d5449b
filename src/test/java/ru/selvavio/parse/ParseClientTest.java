/*
 * Exercises ParseClient against a running parse-server. Each test starts from empty Song and Table
 * classes, drives several clients (each built with an admin flag and a table number), and reads
 * the results back through ParseClient queries or straight from the Table class. rows flattens
 * request items to strings so whole lists compare at once, and tableRows collects the table
 * numbers that have a Table object. The connected-tables test also needs the server's PostgreSQL
 * database reachable through psql, because it ages a ping there.
 */
package ru.selvavio.parse;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.SongItem;
import ru.velsarix.karaoke.AppTestBase;

import static org.junit.Assert.assertEquals;

/** Rules of ParseClient against the local parse-server (scripts/parse-server.sh start). */
public class ParseClientTest extends AppTestBase {

	@Before
	public void clean() throws Exception {
		// Runs before every test, so rows left by earlier tests or runs cannot leak into the
		// counts and sets asserted below.
		cleanServer();
	}

	/** Empties the Song and Table classes on the server. */
	public static void cleanServer() throws Exception {
		// Song requests are cleared through an admin client, while Table objects are fetched and
		// deleted one at a time.
		new ParseClient(true, 0).clearAllRequests();
		for (ParseObject table : ParseQuery.getQuery("Table").find())
			table.delete();
	}

	/**
	 * Author and title are derived from the id, so assertions need only the id; for example, 1012
	 * gives "author 1012" and "title 1012".
	 */
	public static SongItem song(int songId) {
		SongItem song = new SongItem();
		song.setSongId(songId);
		song.setAuthor("author " + songId);
		song.setTitle("title " + songId);
		return song;
	}

	/** "table:song:comment", with a trailing "+" for a sung one. */
	public static List<String> rows(List<RequestSongItem> items) {
		// Item order is kept, so list comparisons check order, and callers wrap the result in a
		// HashSet where order is not part of the rule. For example, table 3, song 1012, comment
		// "first", sung gives "3:1012:first+".
		List<String> rows = new ArrayList<>();
		for (RequestSongItem item : items)
			rows.add(item.getTableNum() + ":" + item.getSongId() + ":" + item.getComment() + (item.isExecuted() ? "+" : ""));
		return rows;
	}

	private static Set<Integer> tableRows() throws Exception {
		// A set, so two Table objects with one number collapse into one entry; tests compare it
		// against singletons or the empty set.
		Set<Integer> tables = new HashSet<>();
		for (ParseObject table : ParseQuery.getQuery("Table").find())
			tables.add(table.getInt(ParseClient.COLUMN_TABLE_NUM));
		return tables;
	}

	@Test
	public void adminSeesEverySongTableSeesItsOwnUnsungAndCountsSkipSung() throws Exception {
		ParseClient table3 = new ParseClient(false, 3), table5 = new ParseClient(false, 5), admin = new ParseClient(true, 0);
		table3.addSongToTable(3, song(1012), "first");
		table3.addSongToTable(3, song(1013), "");
		table5.addSongToTable(5, song(1107), "loud");
		// Only 1012 is marked sung. The admin list shows it with "+", table 3's own list drops it,
		// and counts leave it out: 2 unsung overall, 1 per table.
		admin.setSongExecuted(3, 1012);

		assertEquals(new HashSet<>(Arrays.asList("3:1012:first+", "3:1013:", "5:1107:loud")), new HashSet<>(rows(admin.getSongsList())));
		assertEquals(Arrays.asList("3:1013:"), rows(table3.getSongsList()));
		assertEquals(1001, table3.getSongsList().get(0).getSortOrder());
		assertEquals(Arrays.asList("5:1107:loud"), rows(table5.getSongsList()));
		assertEquals(2, admin.getSongsCount());
		assertEquals(1, table3.getSongsCount());
		assertEquals(1, table5.getSongsCount());
	}

	@Test
	public void changingTableKeepsMovesOrDropsTheSongs() throws Exception {
		// Changing from table -1 to 3 creates the Table row for 3 alone.
		new ParseClient(false, -1).changeTable(3);
		assertEquals(Collections.singleton(3), tableRows());
		new ParseClient(false, 3).addSongToTable(3, song(1012), "");
		new ParseClient(false, 3).addSongToTable(3, song(1013), "");

		// Moving the songs to 7 leaves no Table row at all and re-tags both requests in order, so
		// table 3 then counts none.
		new ParseClient(false, 3).changeTableAndMoveSongs(7);
		assertEquals(Collections.emptySet(), tableRows());
		assertEquals(Arrays.asList("7:1012:", "7:1013:"), rows(new ParseClient(false, 7).getSongsList()));
		assertEquals(0, new ParseClient(false, 3).getSongsCount());

		// A plain change registers 8 but leaves both songs under 7, as the count of 2 shows.
		new ParseClient(false, 7).changeTable(8);
		assertEquals(Collections.singleton(8), tableRows());
		assertEquals(2, new ParseClient(false, 7).getSongsCount());

		new ParseClient(false, 8).addSongToTable(8, song(1107), "");
		// Deleting on change drops table 8's one song, while the admin count of 2 shows table 7's
		// songs untouched.
		new ParseClient(false, 8).changeTableAndDeleteAll(9);
		assertEquals(Collections.singleton(9), tableRows());
		assertEquals(0, new ParseClient(false, 8).getSongsCount());
		assertEquals(2, new ParseClient(true, 0).getSongsCount());
	}

	@Test
	public void aClientPingsTheTableItChangedTo() throws Exception {
		ParseClient client = new ParseClient(false, 3);
		client.changeTable(4);
		// After a change, the same client's ping must register the new number, not the one it was
		// built with.
		client.ping();
		assertEquals(Collections.singleton(4), tableRows());
		client.changeTableAndMoveSongs(5);
		client.ping();
		assertEquals(Collections.singleton(5), tableRows());
	}

	@Test
	public void connectedTablesAreThosePingedInTheLastFiveMinutes() throws Exception {
		ParseClient admin = new ParseClient(true, 0);
		admin.setAdminTable();
		new ParseClient(false, 3).ping();
		new ParseClient(false, 5).ping();
		assertEquals(new HashSet<>(Arrays.asList(3, 5)), admin.getConnectedTablesList());

		// table 5's last ping made ten minutes old, in the server's database (scripts/parse-server/config.json)
		ProcessBuilder psql = new ProcessBuilder("psql", "-h", "127.0.0.1", "-U", "parse", "-d", "parse", "-c",
				"UPDATE \"Table\" SET \"updatedAt\" = now() - interval '10 minutes' WHERE table_num = 5");
		psql.environment().put("PGPASSWORD", "parse");
		// A nonzero psql exit (no database, refused login) fails here rather than at a less
		// telling assertion.
		assertEquals(0, psql.inheritIO().start().waitFor());
		// Ten minutes is past the five-minute window, so only table 3 remains connected.
		assertEquals(Collections.singleton(3), admin.getConnectedTablesList());

		// A fresh ping renews table 5's updatedAt and brings it back.
		new ParseClient(false, 5).ping();
		assertEquals(new HashSet<>(Arrays.asList(3, 5)), admin.getConnectedTablesList());
	}
}
