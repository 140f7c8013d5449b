package ru.velsarix.karaoke.fragments.songs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.velsarix.karaoke.AppInitializator;
import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.nearby.NearbyService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SongsCatalogueTest extends AppTestBase {

	@Before
	public void copyCatalogue() throws Exception {
		new AppInitializator().initialize();
		NearbyService service = Robolectric.buildService(NearbyService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), NearbyService.class), service.onBind(null));
	}

	static String row(ListView list, int i) {
		Cursor c = (Cursor) list.getItemAtPosition(i);
		return c.getString(c.getColumnIndex("karaoke_id")) + " " + c.getString(c.getColumnIndex("author")) + " / " + c.getString(c.getColumnIndex("title"));
	}

	static void dump(String tag, ListView list) {
		StringBuilder b = new StringBuilder(tag + " n=" + list.getCount() + ":");
		for (int i = 0; i < list.getCount(); i++) b.append("\n  ").append(row(list, i));
		System.out.println(b);
	}

	@Test
	public void catalogue() throws Exception {
		OldMainActivtiy activity = Robolectric.buildActivity(OldMainActivtiy.class).setup().get();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SongsHolderFragment);
		SongsHolderFragment holder = (SongsHolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		waitFor(() -> holder.mAppPagerAdapter.getFragment(0) != null && holder.mAppPagerAdapter.getFragment(0).getView() != null);
		SongsListFragment all = (SongsListFragment) holder.mAppPagerAdapter.getFragment(0);
		ListView list = all.getView().findViewById(R.id.lvListSong);
		waitFor(() -> list.getCount() == 40);
		dump("ALL", list);
		Menu menu = shadowOf(activity).getOptionsMenu();
		System.out.println("MENU " + menu + " " + (menu == null ? "" : menu.size()));
		for (int i = 0; menu != null && i < menu.size(); i++) System.out.println("  " + menu.getItem(i).getTitle() + " vis=" + menu.getItem(i).isVisible());
		menu.performIdentifierAction(R.id.menu_item_sort_by_name, 0);
		waitFor(() -> !all.m_ByAuthor && list.getCount() == 40);
		Thread.sleep(300);
		waitFor(() -> true);
		dump("BYTITLE", list);
		SearchView sv = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
		sv.setQuery("кино", false);
		waitFor(() -> list.getCount() == 2);
		dump("KINO", list);
		sv.setQuery("1120", false);
		waitFor(() -> list.getCount() == 2);
		dump("1120", list);
		sv.setQuery("", false);
		waitFor(() -> list.getCount() == 40);
		ListView side = all.getView().findViewById(R.id.side_selector);
		System.out.println("SIDE n=" + side.getCount());
		for (int i = 0; i < side.getCount(); i++) System.out.print(side.getItemAtPosition(i) + " ");
		int k = 20;
		side.performItemClick(null, k, k);
		waitFor(() -> true);
		System.out.println("\nSEL " + list.getSelectedItemPosition() + " first=" + list.getFirstVisiblePosition() + " children=" + list.getChildCount() + " touch=" + list.isInTouchMode());
		View child = list.getChildAt(1);
		boolean shown = list.showContextMenuForChild(child);
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("CTX " + shown + " " + d);
		list.performItemClick(child, list.getFirstVisiblePosition() + 1, 0);
		waitFor(() -> true);
		System.out.println("CLICK dialog " + ShadowDialog.getLatestDialog() + " showing=" + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
	}
}
