/*
 * Exercises AppContentProvider directly rather than through the resolver. Each test first runs
 * AppInitializator.initialize() to prepare the catalogue. Queries, updates and MIME types are then
 * checked against known song ids. Unknown URIs must throw IllegalArgumentException whose message
 * starts with "Unknown URI". SectionsTable must report positions from its latest fill. The
 * favourites helper counts rows with favorite=1, so the effect of an update is seen apart from the
 * count the update returns.
 */
package ru.velsarix.karaoke.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.velsarix.karaoke.AppInitializator;
import ru.velsarix.karaoke.AppTestBase;

import static org.junit.Assert.*;

public class AppContentProviderTest extends AppTestBase {

	private AppContentProvider provider;

	@Before
	public void copyCatalogue() throws Exception {
		new AppInitializator().initialize();
		// The resolver's client hands back the provider instance living in this process, so the
		// calls below reach AppContentProvider's methods directly and its exceptions arrive
		// unwrapped.
		provider = (AppContentProvider) RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(AppContentProvider.AUTHORITY()).getLocalContentProvider();
	}

	/**
	 * Counts favourite songs through the provider itself and closes the cursor before returning,
	 * so repeated calls leave no cursor open.
	 */
	private int favourites() {
		Cursor c = provider.query(Contracts.Songs.CONTENT_URI(), null, "favorite=1", null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void songsByIdAndUpdateWithAndWithoutSelection() {
		Uri kino = ContentUris.withAppendedId(Contracts.Songs.CONTENT_URI(), 11201);
		Cursor c = provider.query(kino, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Группа крови", c.getString(c.getColumnIndex("title")));
		c.close();
		assertEquals(Contracts.Songs.CONTENT_ITEM_TYPE, provider.getType(kino));
		assertEquals(Contracts.Songs.CONTENT_TYPE, provider.getType(Contracts.Songs.CONTENT_URI()));

		ContentValues favourite = new ContentValues();
		favourite.put("favorite", true);
		// On an item URI the selection narrows the id match: song 11201 is by neither ABBA nor
		// Queen, so 0 rows change and favourites stay 0; with "Кино" among the alternatives the
		// row matches and 1 row is updated.
		assertEquals(0, provider.update(kino, favourite, "author=? or author=?", new String[] { "ABBA", "Queen" }));
		assertEquals(0, favourites());
		assertEquals(1, provider.update(kino, favourite, "author=? or author=?", new String[] { "ABBA", "Кино" }));
		// A null selection on an item URI updates just that row, which brings the favourite count
		// to 2.
		assertEquals(1, provider.update(ContentUris.withAppendedId(Contracts.Songs.CONTENT_URI(), 1012), favourite, null, null));
		assertEquals(2, favourites());
	}

	@Test
	public void unknownUrisAreRefused() {
		// Requests is not a path the provider matches, so both query and getType must refuse it.
		Uri unknown = Uri.parse("content://" + AppContentProvider.AUTHORITY() + "/Requests");
		Uri song = ContentUris.withAppendedId(Contracts.Songs.CONTENT_URI(), 1012);
		ContentValues values = new ContentValues();
		values.put("favorite", true);
		assertRefused(() -> provider.query(unknown, null, null, null, null));
		assertRefused(() -> provider.getType(unknown));
		// Update is refused on the directory URI and insert even on an item URI; the unchanged
		// favourite count shows that neither wrote a row.
		assertRefused(() -> provider.update(Contracts.Songs.CONTENT_URI(), values, null, null));
		assertRefused(() -> provider.insert(song, values));
		assertEquals(0, favourites());
	}

	/**
	 * Passes only if the call throws IllegalArgumentException with an "Unknown URI" message; the
	 * AssertionError from fail is not caught, so a call that returns normally fails the test.
	 */
	private static void assertRefused(Runnable call) {
		try {
			call.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().startsWith("Unknown URI"));
		}
	}

	@Test
	public void sectionPositionsFollowTheLatestFill() {
		SectionsTable sections = new SectionsTable();
		sections.FillSections("author", "asc");
		// The test keeps this reference across the second fill and expects it to show the new
		// initials, so getSections must hand out the very list that a fill updates.
		List<String> letters = sections.getSections();
		assertEquals("A", letters.get(0));
		assertEquals(0, sections.getPositionForSection(0));
		assertEquals(26, sections.getPositionForSection(letters.indexOf("К")));
		// A section index one past the end yields position 0 rather than an exception; by author,
		// "A" starts at row 0 and "К" at row 26.
		assertEquals(0, sections.getPositionForSection(letters.size()));

		sections.FillSections("title", "asc");
		assertEquals("B", letters.get(0));
		assertEquals("D", letters.get(1));
		// Ordered by title, the second initial "D" starts at row 2.
		assertEquals(2, sections.getPositionForSection(1));
		assertEquals(0, sections.getPositionForSection(letters.size()));
	}
}
