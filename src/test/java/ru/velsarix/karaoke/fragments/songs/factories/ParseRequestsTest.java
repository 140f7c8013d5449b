package ru.velsarix.karaoke.fragments.songs.factories;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.RequestsSongsData;
import ru.selvavio.parse.ParseClient;
import ru.velsarix.karaoke.AppInitializator;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.fragments.songs.online.OnlineSongsListBaseFragment;
import ru.velsarix.karaoke.fragments.songs.online.ParseRequestsSongsListFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.selvavio.parse.ParseClientTest.cleanServer;
import static ru.selvavio.parse.ParseClientTest.rows;
import static ru.selvavio.parse.ParseClientTest.song;

/**
 * Song requests in Parse mode against the local parse-server (scripts/parse-server.sh start). This build runs
 * Nearby mode, so the test builds ParseRequestsFactory itself with the hosted list as its listener, as
 * RequestsFactory.getFactory would in Parse mode.
 */
public class ParseRequestsTest extends AppTestBase {

	private OldMainActivtiy activity;
	private ListView list;
	private ParseRequestsFactory factory;

	@Before
	public void cleanServerAndCatalogue() throws Exception {
		new AppInitializator().initialize();
		cleanServer();
	}

	private void showRequests() {
		activity = Robolectric.buildActivity(OldMainActivtiy.class).setup().get();
		ParseRequestsSongsListFragment fragment = new ParseRequestsSongsListFragment();
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
		list = fragment.getView().findViewById(R.id.lvListSong);
		factory = new ParseRequestsFactory(fragment);
	}

	private List<String> shown() {
		List<RequestSongItem> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			items.add((RequestSongItem) list.getItemAtPosition(i));
		return rows(items);
	}

	private void waitForList(String... rows) throws Exception {
		try {
			waitFor(() -> shown().equals(Arrays.asList(rows)));
		} catch (AssertionError e) {
			assertEquals(Arrays.asList(rows), shown());
		}
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The table dialog that six clicks on the table number open. */
	private void chooseTable(int tableNum, String password) throws Exception {
		factory.showSelectTableDialog(null);
		dialog().getListView().performItemClick(null, tableNum, tableNum);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		if (password != null) {
			waitFor(() -> dialog().findViewById(R.id.prompt_text) != null);
			((EditText) dialog().findViewById(R.id.prompt_text)).setText(password);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		waitFor(() -> AppPreferences.Requests.getTableNumInt() == tableNum);
	}

	/** The admin's items come with a rebuilt menu (as a tab switch rebuilds it). */
	private void clickMenu(int title) throws Exception {
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(activity.getString(title)))
				ReflectionHelpers.callInstanceMethod(menu.getItem(i), "invoke");
	}

	private int count() throws Exception {
		final int[] count = {-1};
		factory.getSongsCount(result -> count[0] = result);
		waitFor(() -> count[0] >= 0);
		return count[0];
	}

	@Test
	public void tableOrdersAndAdminServesEveryTableInRounds() throws Exception {
		showRequests();
		// table 3: takes its number, pings, orders with comments and sees its list
		chooseTable(3, null);
		Thread ping = new Thread(factory::pingAsync);
		ping.start();
		waitFor(() -> !ping.isAlive());
		factory.addSongToTable(3, song(1012), "");
		factory.addSongToTable(3, song(1013), "for Anna");
		factory.addSongToTable(3, song(1230), "");
		waitForList("3:1012:", "3:1013:for Anna", "3:1230:");
		assertEquals("Dancing Queen", ((RequestSongItem) list.getItemAtPosition(0)).getTitle());
		assertEquals(3, count());
		// another table's phone orders
		new ParseClient(false, 5).addSongToTable(5, song(1107), "");

		// the admin takes table 0 and sees the tables in rounds of CIRCLE_COUNT (2)
		chooseTable(0, "4321");
		waitForList("3:1012:", "3:1013:for Anna", "5:1107:", "3:1230:");
		// sung, then deleted
		factory.deleteSongRequest((RequestSongItem) list.getItemAtPosition(0));
		waitForList("3:1012:+", "3:1013:for Anna", "5:1107:", "3:1230:");
		assertEquals(3, count());
		factory.deleteSongRequest((RequestSongItem) list.getItemAtPosition(0));
		waitForList("3:1013:for Anna", "5:1107:", "3:1230:");
		// dragged from the bottom to the top
		((DragSortListView.DropListener) ReflectionHelpers.getField(list, "mDropListener")).drop(2, 0);
		waitForList("3:1230:", "3:1013:for Anna", "5:1107:");
		assertEquals(Arrays.asList("3:1230:", "3:1013:for Anna", "5:1107:"), rows(new ParseClient(true, 0).getSongsList()));
		// sung ones deleted from the menu
		factory.deleteSongRequest((RequestSongItem) list.getItemAtPosition(0));
		waitForList("3:1230:+", "3:1013:for Anna", "5:1107:");
		clickMenu(R.string.delete_executed_requests);
		waitForList("3:1013:for Anna", "5:1107:");
		assertEquals(2, count());

		// the tables seen lately
		new ParseClient(false, 3).ping();
		new ParseClient(false, 5).ping();
		factory.showTablesList();
		waitFor(() -> dialog().getListView() != null && dialog().getListView().getCount() == 2);
		assertEquals(activity.getString(R.string.connected_tables), shadowOf(dialog()).getTitle());
		assertEquals(Arrays.asList(activity.getString(R.string.table_num_, 3), activity.getString(R.string.table_num_, 5)),
				Arrays.asList(dialog().getListView().getItemAtPosition(0), dialog().getListView().getItemAtPosition(1)));
		// all cleared from the menu
		clickMenu(R.string.clear_all_requests);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForList();
		assertEquals(0, count());
	}

	@Test
	public void roundsStartAfterTheLastSungSongAndAreSavedAsTheOrder() throws Exception {
		// table 20 is the last of TABLES_COUNT
		ParseClient table1 = new ParseClient(false, 1), table20 = new ParseClient(false, 20), admin = new ParseClient(true, 0);
		table1.addSongToTable(1, song(1012), "");
		table1.addSongToTable(1, song(1013), "");
		table1.addSongToTable(1, song(1107), "");
		table20.addSongToTable(20, song(1230), "");
		assertEquals(Arrays.asList("1:1012:", "1:1013:", "20:1230:", "1:1107:"), rows(load()));
		admin.setSongExecuted(1, 1012);
		admin.setSongExecuted(1, 1013);
		// new orders come after the rebuilt ones (sort order 1000 and up)
		table20.addSongToTable(20, song(1231), "");
		table1.addSongToTable(1, song(1315), "");

		// table 1 sang its CIRCLE_COUNT songs, so the round goes on with the next table
		List<String> expected = Arrays.asList("1:1012:+", "1:1013:+", "20:1230:", "20:1231:", "1:1107:", "1:1315:");
		assertEquals(expected, rows(load()));
		assertEquals(expected, rows(admin.getSongsList()));
		assertEquals(5, admin.getSongsList().get(5).getSortOrder());
	}

	@Test
	public void theAdminsOwnOrdersTakeTheirTurnInTheRounds() throws Exception {
		// the admin orders for table 0 too; rounds go from table 0 to TABLES_COUNT
		new ParseClient(false, 1).addSongToTable(1, song(1012), "");
		new ParseClient(true, 0).addSongToTable(0, song(1013), "");
		assertEquals(Arrays.asList("0:1013:", "1:1012:"), rows(load()));
	}

	@Test
	public void tableDragsASongDownAndKeepsItsSungOnes() throws Exception {
		ParseClient table3 = new ParseClient(false, 3);
		for (int songId : new int[] {1012, 1013, 1107, 1230})
			table3.addSongToTable(3, song(songId), "");
		new ParseClient(true, 0).setSongExecuted(3, 1230);
		AppPreferences.Requests.setTableNum("3");
		showRequests();
		waitForList("3:1012:", "3:1013:", "3:1107:");
		// dragged from the top to the bottom: the others move up, and the sung song stays on the server
		((DragSortListView.DropListener) ReflectionHelpers.getField(list, "mDropListener")).drop(0, 2);
		waitForList("3:1013:", "3:1107:", "3:1012:");
		List<RequestSongItem> server = new ParseClient(true, 0).getSongsList();
		assertEquals(Arrays.asList("3:1013:", "3:1107:", "3:1012:", "3:1230:+"), rows(server));
		assertEquals(1001, server.get(1).getSortOrder());
	}

	/** The admin's loader, on a worker thread as the LoaderManager runs it (a loop that never ends fails here). */
	private static List<RequestSongItem> load() throws Exception {
		FutureTask<RequestsSongsData> load = new FutureTask<>(new OnlineSongsListBaseFragment.RequestsSongsLoader(
				RuntimeEnvironment.getApplication(), "", new ParseClient(true, 0))::loadInBackground);
		Thread worker = new Thread(load);
		worker.setDaemon(true);
		worker.start();
		return load.get(15, TimeUnit.SECONDS).getItems();
	}
}
