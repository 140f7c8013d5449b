package ru.velsarix.karaoke.fragments.songs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import ru.velsarix.karaoke.AppInitializator;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.db.Contracts;
import ru.velsarix.karaoke.db.DataBaseHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The song catalogue and the favourites, started from the drawer's default item "songs". */
public class SongsCatalogueTest extends AppTestBase {

	private OldMainActivtiy activity;
	private SongsHolderFragment holder;

	/** The splash's initialization has copied the catalogue before the main activity opens. */
	@Before
	public void copyCatalogue() throws Exception {
		new AppInitializator().initialize();
	}

	/** Starts the main activity; the drawer selects "songs" and its holder shows tab 1 or 2. Returns that tab's list. */
	private ListView startTab(int position) throws Exception {
		activity = Robolectric.buildActivity(OldMainActivtiy.class).setup().get();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SongsHolderFragment);
		holder = (SongsHolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		waitFor(() -> holder.mAppPagerAdapter.getFragment(position) != null && holder.mAppPagerAdapter.getFragment(position).getView() != null);
		return holder.mAppPagerAdapter.getFragment(position).getView().findViewById(R.id.lvListSong);
	}

	private static String value(ListView list, int position, String column) {
		Cursor c = (Cursor) list.getItemAtPosition(position);
		return c.getString(c.getColumnIndex(column));
	}

	private static void assertSorted(ListView list, String first, String second) {
		for (int i = 1; i < list.getCount(); i++) {
			String previous = value(list, i - 1, first) + "\u0000" + value(list, i - 1, second);
			assertTrue(previous.compareTo(value(list, i, first) + "\u0000" + value(list, i, second)) <= 0);
		}
	}

	private SearchView searchView() {
		return (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_search).getActionView();
	}

	/** Clicks item position of the latest dialog's list (a context menu shows as such a dialog). */
	private static void clickDialogItem(int position) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
		waitFor(() -> true);
	}

	@Test
	public void catalogueListsSortsSearchesJumpsAndOffersLyrics() throws Exception {
		ListView list = startTab(0);
		waitFor(() -> list.getCount() == 40);
		assertEquals("ABBA", value(list, 0, "author"));
		assertSorted(list, "author", "title");

		// the options menu: sort by title
		assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_item_sort_by_name, 0));
		waitFor(() -> "Billie Jean".equals(value(list, 0, "title")));
		assertEquals(40, list.getCount());
		assertSorted(list, "title", "author");

		// the side selector holds the title letters; a click on one selects the row where it starts
		ListView side = holder.mAppPagerAdapter.getFragment(0).getView().findViewById(R.id.side_selector);
		assertEquals("B", side.getItemAtPosition(0));
		int letter = 20;
		assertEquals("Р", side.getItemAtPosition(letter));
		side.performItemClick(null, letter, letter);
		waitFor(() -> true);
		assertEquals(35, list.getSelectedItemPosition());
		assertEquals("Рюмка водки на столе", value(list, 35, "title"));
		assertFalse(value(list, 34, "title").startsWith("Р"));

		// a long press offers the two lyric searches of the pressed row
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		assertEquals("Bohemian Rhapsody", value(list, 1, "title"));
		assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
		clickDialogItem(0);
		AlertDialog lyrics = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, lyrics.getListView().getCount());
		clickDialogItem(0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.alloflyrics.com/search/?s=Queen+Bohemian+Rhapsody", view.getDataString());
		assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
		clickDialogItem(0);
		clickDialogItem(1);
		view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.karaoke.ru/catalog/search/page/?q=Queen Bohemian+Rhapsody", view.getDataString());

		// with requests in use a click asks for the table first, then opens the request dialog
		Dialog before = ShadowDialog.getLatestDialog();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		waitFor(() -> true);
		assertNotSame(before, ShadowDialog.getLatestDialog());
		clickDialogItem(3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals("3", AppPreferences.Requests.getTableNum());
		assertEquals(activity.getString(R.string.to_order_question),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// search by part of a name, then by song code
		searchView().setQuery("кино", false);
		waitFor(() -> list.getCount() == 2);
		assertEquals("Группа крови", value(list, 0, "title"));
		assertEquals("Кино", value(list, 1, "author"));
		searchView().setQuery("", false);
		waitFor(() -> list.getCount() == 40);
		searchView().setQuery("1120", false);
		waitFor(() -> list.getCount() == 2);
		assertEquals("11201", value(list, 0, "karaoke_id"));
		assertEquals("11202", value(list, 1, "karaoke_id"));
		searchView().setQuery("", false);
		waitFor(() -> list.getCount() == 40);

		// a changed database (as DbDownloadService announces it) rebuilds the list
		DataBaseHelper.getInstance().getWritableDatabase().execSQL("insert into karaoke_tracks (karaoke_id, title, author, searchtext)"
				+ " values (99001, 'Zombie', 'Cranberries', 'cranberries zombie')");
		Object adapter = list.getAdapter();
		activity.sendBroadcast(new Intent("DB_CHANGED_ACTION"));
		waitFor(() -> list.getCount() == 41);
		assertNotSame(adapter, list.getAdapter());
	}

	@Test
	public void favouriteCheckboxFillsTheFavouritesTab() throws Exception {
		ListView list = startTab(0);
		waitFor(() -> list.getCount() == 40 && list.getChildCount() > 2);
		assertEquals("1012", value(list, 0, "karaoke_id"));
		((CheckBox) list.getChildAt(0).findViewById(R.id.tv_track_favorite)).performClick();
		((CheckBox) list.getChildAt(1).findViewById(R.id.tv_track_favorite)).performClick();
		Cursor song = activity.getContentResolver().query(ContentUris.withAppendedId(Contracts.Songs.CONTENT_URI(), 1012), null, null, null, null);
		assertTrue(song.moveToFirst());
		assertEquals(1, song.getInt(song.getColumnIndex("favorite")));
		song.close();

		((TabLayout) holder.getView().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
		ListView favourites = holder.mAppPagerAdapter.getFragment(1).getView().findViewById(R.id.lvListSong);
		waitFor(() -> favourites.getCount() == 2);
		assertEquals("1012", value(favourites, 0, "karaoke_id"));
		assertEquals("1013", value(favourites, 1, "karaoke_id"));

		searchView().setQuery("money", false);
		waitFor(() -> favourites.getCount() == 1);
		assertEquals("1013", value(favourites, 0, "karaoke_id"));
		searchView().setQuery("1012", false);
		waitFor(() -> "1012".equals(value(favourites, 0, "karaoke_id")));
		assertEquals(1, favourites.getCount());
		searchView().setQuery("кино", false);
		waitFor(() -> favourites.getCount() == 0);

		// unchecking in the favourites tab writes the flag back and drops the song
		searchView().setQuery("", false);
		waitFor(() -> favourites.getCount() == 2 && favourites.getChildCount() == 2);
		((CheckBox) favourites.getChildAt(1).findViewById(R.id.tv_track_favorite)).performClick();
		waitFor(() -> favourites.getCount() == 1);
		assertEquals("1012", value(favourites, 0, "karaoke_id"));
	}

	@Test
	public void favouritesSelectionAddsTheSearchToTheFlag() {
		FavoritesFragment favourites = new FavoritesFragment();
		assertEquals("favorite=?", favourites.getSelection());
		assertEquals(Arrays.asList("1"), Arrays.asList(favourites.getSelectionArgs()));
		favourites.m_SearchText = "Кино";
		assertEquals("favorite=? and (searchtext like ? or karaoke_id like ?)", favourites.getSelection());
		assertEquals(Arrays.asList("1", "%кино%", "%кино%"), Arrays.asList(favourites.getSelectionArgs()));
	}
}
