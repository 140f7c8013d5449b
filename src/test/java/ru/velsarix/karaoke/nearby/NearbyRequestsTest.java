package ru.velsarix.karaoke.nearby;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.selvavio.interfaces.RequestSongItem;
import ru.velsarix.karaoke.AppInitializator;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.ObjectUtils;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.velsarix.karaoke.fragments.songs.RequestsSongsListFragment;
import ru.velsarix.karaoke.fragments.songs.SongsListFragment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two devices in one process, each an OldMainActivtiy bound to its own NearbyService. They share the preferences
 * and the database, so the table number is set to the acting device's ("0" while the admin's device answers).
 */
public class NearbyRequestsTest extends AppTestBase {

	/** A device's NearbyService that notes the messages it receives. */
	public static class Device extends NearbyService {
		final List<NearbyData> got = new ArrayList<>();

		@Override
		public void onMessageReceived(String remoteEndpointId, byte[] payload, boolean isReliable) {
			try {
				got.add((NearbyData) ObjectUtils.deserialize(payload));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			super.onMessageReceived(remoteEndpointId, payload, isReliable);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void catalogueAndWifi() throws Exception {
		new AppInitializator().initialize();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** A table's device orders, reorders, deletes and changes tables; the admin's device serves, lists, clears. */
	@Test
	public void tableOrdersAndAdminServes() throws Exception {
		Device admin = Robolectric.buildService(Device.class).create().startCommand(0, 1).get();
		OldMainActivtiy adminUi = ui(admin);
		chooseTable(adminUi, 0, "1");
		assertEquals(app.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		assertEquals("-1", AppPreferences.Requests.getTableNum());
		chooseTable(adminUi, 0, "4321");
		assertTrue(admin.isHost());
		((RequestsSongsListFragment) page(adminUi, 2)).onRefresh(); // pull to refresh
		settle();

		as("-1");
		Device table = Robolectric.buildService(Device.class).create().startCommand(0, 1).get();
		OldMainActivtiy tableUi = ui(table);
		chooseTable(tableUi, 1, null);
		((RequestsSongsListFragment) page(tableUi, 2)).onRefresh();
		settle();
		assertTrue(table.isConnected());
		assertEquals(Collections.singleton(1), admin.getClientEndPoints().keySet());
		as("0");
		tableNumView(adminUi).performLongClick();
		waitFor(() -> app.getString(R.string.connected_tables).equals(shadowOf(dialog()).getTitle()));
		assertEquals(1, dialog().getListView().getCount());
		assertEquals(String.format(app.getString(R.string.table_num_), 1), dialog().getListView().getItemAtPosition(0));
		dialog().dismiss();

		// the table orders two songs: Add to the admin, and its list comes back
		as("1");
		ListView songs = list(tableUi, 0);
		int x = songId(songs, 0), y = songId(songs, 1);
		order(songs, 0, null);
		as("1");
		order(songs, 1, null);
		assertEquals("Add:1+" + x + " Add:1+" + y, log(admin));
		assertEquals("RefreshSongs:1," + x + " RefreshSongs:1," + x + "," + y, log(table));
		ListView adminList = list(adminUi, 2);
		assertRows("1/" + x + " 1/" + y, adminList);
		assertEquals("2", badge(adminUi));
		assertEquals("2", badge(tableUi));

		// the table drags its second song up (Move), then deletes its own request (Delete)
		as("1");
		ListView tableList = list(tableUi, 2);
		assertRows("1/" + x + " 1/" + y, tableList);
		Field drop = DragSortListView.class.getDeclaredField("mDropListener");
		drop.setAccessible(true);
		((DragSortListView.DropListener) drop.get(tableList)).drop(1, 0);
		as("0");
		settle();
		assertEquals("Move:1," + x + "," + y, log(admin));
		assertEquals("RefreshSongs:1," + y + "," + x, log(table));
		assertRows("1/" + y + " 1/" + x, adminList);
		as("1");
		row(tableList, 1).findViewById(R.id.delete_button).performClick();
		as("0");
		settle();
		assertEquals("Delete:1-" + x, log(admin));
		assertEquals("RefreshSongs:1," + y, log(table));
		assertRows("1/" + y, adminList);
		assertEquals("1", badge(adminUi));

		// the admin marks it sung: the table's list comes back without it
		row(adminList, 0).findViewById(R.id.delete_button).performClick();
		settle();
		assertEquals("RefreshSongs:1", log(table));

		// changing tables moves (ChangeTableNum), drops (DeleteAll) or keeps (nothing sent) the songs
		String[] sent = {"ChangeTableNum:1>2", "DeleteAll:2", ""};
		int[] choice = {1, 0, 2};
		for (int i = 0; i < 3; i++) {
			as(Integer.toString(i + 1));
			order(list(tableUi, 0), i, null);
			log(admin);
			as(Integer.toString(i + 1));
			chooseTable(tableUi, i + 2, null);
			dialog().getListView().performItemClick(null, choice[i], choice[i]);
			as("0");
			settle();
			assertEquals(sent[i], log(admin));
		}
		assertEquals(Collections.singleton(2), admin.getClientEndPoints().keySet());

		// the admin orders for table 5, marks both sung, deletes one by its button, the other by the menu
		songs = list(adminUi, 0);
		int z = songId(songs, 5), w = songId(songs, 6);
		order(songs, 5, 5);
		order(songs, 6, 5);
		adminList = list(adminUi, 2);
		assertRows("5/" + z + " 5/" + w, adminList);
		row(adminList, 0).findViewById(R.id.delete_button).performClick();
		row(adminList, 1).findViewById(R.id.delete_button).performClick();
		assertRows("5/" + z + "x 5/" + w + "x", adminList);
		row(adminList, 0).findViewById(R.id.delete_button).performClick();
		assertRows("5/" + w + "x", adminList);
		menuItem(adminUi, R.string.delete_executed_requests);
		assertRows("", adminList);

		// the admin clears all: DeleteAll to every connected table
		order(list(adminUi, 0), 7, 5);
		adminList = list(adminUi, 2);
		log(table);
		menuItem(adminUi, R.string.clear_all_requests);
		dialog().getButton(BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("DeleteAll:2", log(table));
		assertRows("", adminList);
		assertEquals("0", badge(adminUi));
	}

	/** The admin drags a table's first song down onto its second: it goes after that one, in the list and the table. */
	@Test
	public void dragDownPutsTheSongAfterTheTarget() throws Exception {
		RequestsTable requests = new RequestsTable();
		requests.addSong(5, 1012);
		requests.addSong(5, 1013);
		requests.addSong(5, 1107);
		as("0");
		ListView list = list(Robolectric.buildActivity(OldMainActivtiy.class).setup().get(), 2);
		assertRows("5/1012 5/1013 5/1107", list);
		Field drop = DragSortListView.class.getDeclaredField("mDropListener");
		drop.setAccessible(true);
		((DragSortListView.DropListener) drop.get(list)).drop(0, 1);
		assertRows("5/1013 5/1012 5/1107", list);
		assertRequests("5/1013 5/1012 5/1107");
	}

	/** A table's device that chose its table before the admin's device was up keeps searching and finds it. */
	@Test
	public void tableFindsTheAdminStartedLater() throws Exception {
		as("-1");
		Device table = Robolectric.buildService(Device.class).create().startCommand(0, 1).get();
		chooseTable(ui(table), 1, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // its searches of 3 s run out, one after another
		as("0");
		Device admin = Robolectric.buildService(Device.class).create().get();
		admin.onStartCommand(null, 0, 1);
		shadowOf(Looper.getMainLooper()).runOneTask(); // the admin's device connects and advertises
		as("1");
		settle();
		assertTrue(table.isConnected());
		assertEquals(Collections.singleton(1), admin.getClientEndPoints().keySet());
	}

	/** When one table's device leaves, the admin's device still sends the other table its list. */
	@Test
	public void adminServesTheTableLeft() throws Exception {
		Device admin = Robolectric.buildService(Device.class).create().startCommand(0, 1).get();
		OldMainActivtiy adminUi = ui(admin);
		chooseTable(adminUi, 0, "4321");
		as("1");
		ServiceController<Device> one = Robolectric.buildService(Device.class).create().startCommand(0, 1);
		settle();
		as("2");
		Device two = Robolectric.buildService(Device.class).create().startCommand(0, 1).get();
		settle();
		as("0");
		assertEquals("[1, 2]", admin.getClientEndPoints().keySet().toString());
		one.destroy();
		settle();
		ListView songs = list(adminUi, 0);
		int x = songId(songs, 0);
		order(songs, 0, 2);
		assertEquals("RefreshSongs:2," + x, log(two));
	}

	/** NearbyService.onMessageReceived per message type, fed as the stand-in delivers it. */
	@Test
	public void messagesChangeTheRequests() throws Exception {
		RequestsTable requests = new RequestsTable();
		requests.addSong(1, 1012);
		requests.addSong(1, 1013);
		requests.addSong(2, 1107);
		receive(NearbyData.RequestType.Add, 2, 1230);
		assertRequests("1/1012 1/1013 2/1107 2/1230");
		requests.setSongStateExecuted(1013, 1);
		receive(NearbyData.RequestType.Delete, 1, 1013);
		receive(NearbyData.RequestType.Delete, 1, 1012);
		assertRequests("1/1013x 2/1107 2/1230"); // a sung song stays
		receive(NearbyData.RequestType.Move, 2, 0, 1230, 1107);
		assertRequests("1/1013x 2/1230 2/1107");
		nearbyService.getClientEndPoints().put(2, "endpoint-of-2");
		receive(NearbyData.RequestType.ChangeTableNum, 2, 3);
		assertRequests("1/1013x 3/1230 3/1107");
		assertEquals("{3=endpoint-of-2}", nearbyService.getClientEndPoints().toString());
		receive(NearbyData.RequestType.RefreshSongs, 3, 0, 1231);
		assertRequests("1/1013x 3/1231");
		receive(NearbyData.RequestType.DeleteAll, 1, 0);
		assertRequests("3/1231");
	}

	/** A message whose added, deleted or new table number is value, with the songs in their new order. */
	private void receive(NearbyData.RequestType type, int tableNum, int value, int... songIds) throws Exception {
		NearbyData data = new NearbyData(type);
		data.setTableNum(tableNum);
		data.setAddSongId(value);
		data.setDeleteSongId(value);
		data.setNewTableNum(value);
		for (int i = 0; i < songIds.length; i++) {
			RequestSongItem item = new RequestSongItem();
			item.setSongId(songIds[i]);
			item.setSortOrder(i);
			data.getSongs().add(item);
		}
		nearbyService.onMessageReceived("endpoint-1", ObjectUtils.serialize(data), true);
	}

	private static void assertRequests(String expected) {
		assertEquals(expected, rows(new RequestsTable().getSongs()));
	}

	private static String rows(List<RequestSongItem> items) {
		StringBuilder b = new StringBuilder();
		for (RequestSongItem i : items) b.append(' ').append(i.getTableNum()).append('/').append(i.getSongId()).append(i.isExecuted() ? "x" : "");
		return b.toString().trim();
	}

	private static String rows(ListView list) {
		List<RequestSongItem> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) items.add((RequestSongItem) list.getItemAtPosition(i));
		return rows(items);
	}

	/** The list once its loader has delivered. */
	private static void assertRows(String expected, ListView list) throws Exception {
		try {
			waitFor(() -> expected.equals(rows(list)));
		} catch (AssertionError e) {
			assertEquals(expected, rows(list));
		}
	}

	/** The messages received since the last call, e.g. "Add:1+1012 RefreshSongs:1,1012". */
	private static String log(Device device) {
		StringBuilder b = new StringBuilder();
		for (NearbyData m : device.got) {
			b.append(' ').append(m.getType()).append(':').append(m.getTableNum());
			if (m.getAddSongId() != -1) b.append('+').append(m.getAddSongId());
			if (m.getDeleteSongId() != -1) b.append('-').append(m.getDeleteSongId());
			if (m.getType() == NearbyData.RequestType.ChangeTableNum) b.append('>').append(m.getNewTableNum());
			for (RequestSongItem s : m.getSongs()) b.append(',').append(s.getSongId());
		}
		device.got.clear();
		return b.toString().trim();
	}

	private static void as(String tableNum) {
		AppPreferences.Requests.setTableNum(tableNum);
	}

	private static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			waitFor(() -> true);
			Thread.sleep(20);
		}
	}

	/** The device's screen, bound to its own service. */
	private OldMainActivtiy ui(Device service) throws Exception {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NearbyService.class), service.onBind(null));
		OldMainActivtiy activity = Robolectric.buildActivity(OldMainActivtiy.class).setup().get();
		settle();
		return activity;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static View tableNumView(OldMainActivtiy activity) {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_table_num).getActionView();
	}

	/** Six quick clicks on the table number open the choice; table 0 asks the password. */
	private static void chooseTable(OldMainActivtiy activity, int tableNum, String password) throws Exception {
		for (int i = 0; i < 6; i++) tableNumView(activity).performClick();
		dialog().getListView().performItemClick(null, tableNum, tableNum);
		dialog().getButton(BUTTON_POSITIVE).performClick();
		settle();
		if (password != null) {
			((EditText) dialog().findViewById(R.id.prompt_text)).setText(password);
			dialog().getButton(BUTTON_POSITIVE).performClick();
			settle();
		}
	}

	/** A click on a song, a comment, YES (run as the ordering device); the admin picks the table too. */
	private static void order(ListView songs, int position, Integer forTable) throws Exception {
		songs.performItemClick(null, position, songs.getItemIdAtPosition(position));
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editText)).setText("for Anna");
		settle();
		d.getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
		if (forTable != null) dialog().getListView().performItemClick(null, forTable, forTable);
		as("0");
		settle();
	}

	/** Tab 1 (all songs) or 3 (requests). */
	private static Fragment page(OldMainActivtiy activity, int position) throws Exception {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		settle();
		for (Fragment holder : activity.getSupportFragmentManager().getFragments())
			for (Fragment f : holder.getChildFragmentManager().getFragments()) {
				if (f.getClass() == (position == 0 ? SongsListFragment.class : RequestsSongsListFragment.class)) return f;
			}
		throw new AssertionError("page " + position + " not shown");
	}

	private static ListView list(OldMainActivtiy activity, int position) throws Exception {
		ListView list = page(activity, position).getView().findViewById(R.id.lvListSong);
		waitFor(() -> position > 0 || list.getCount() > 0);
		return list;
	}

	private static int songId(ListView songs, int position) {
		Cursor c = (Cursor) songs.getItemAtPosition(position);
		return c.getInt(c.getColumnIndex("karaoke_id"));
	}

	private static View row(ListView list, int position) throws Exception {
		waitFor(() -> list.getChildCount() == list.getCount());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String badge(OldMainActivtiy activity) {
		return ((TextView) activity.findViewById(R.id.songs_count_textView)).getText().toString();
	}

	/** The admin's overflow item (added without an id), invoked as the menu panel does. */
	private static void menuItem(OldMainActivtiy activity, int title) throws Exception {
		Menu menu = shadowOf(activity).getOptionsMenu();
		int i = 0;
		while (!activity.getString(title).equals(menu.getItem(i).getTitle())) i++;
		menu.getItem(i).getClass().getMethod("invoke").invoke(menu.getItem(i));
		settle();
	}
}
