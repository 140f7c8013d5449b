/*
 * Checks the image galleries fed by DownloadImagesService. It covers the drawer's menu screen with
 * one tab per folder, and the MenuBarActivity and InfoBarActivity screens that show either one
 * folder or a tabbed holder. It also covers the viewers opened from a grid cell. Robolectric only
 * records activities started by other activities, so start takes the recorded intent, checks its
 * target and builds that activity. Loading is asynchronous, so waitFor polls for grid children and
 * fragment views, and page finds a holder's child fragment by its TAB_KEY argument.
 */
package ru.velsarix.karaoke.fragments.gallery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.InfoBarActivity;
import ru.velsarix.karaoke.MenuBarActivity;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.downloadservice.DownloadImagesService;
import ru.velsarix.karaoke.fragments.BarInfoAdapter;
import ru.velsarix.karaoke.fragments.gallery.info.BarInfoFragment;
import ru.velsarix.karaoke.fragments.gallery.menu.BarMenuAdapterBase;
import ru.velsarix.karaoke.fragments.gallery.menu.BarMenuFragment;
import ru.velsarix.karaoke.fragments.gallery.menu.MenuImageViewActivity;
import ru.velsarix.karaoke.imageview.ImageViewActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTestBase {

	/**
	 * Base URL of the served images; the items' image sources are expected under it.
	 */
	static final String IMAGES = "http://127.0.0.1:18080/images/";

	@Test
	public void drawerMenuShowsTabsOfImagesAndRefreshes() throws Exception {
		startSite();
		Application app = RuntimeEnvironment.getApplication();
		OldMainActivtiy activity = Robolectric.buildActivity(OldMainActivtiy.class).setup().get();
		ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// Drawer position 1 opens the menu screen, whose holder fragment replaces the container's
		// content.
		drawer.performItemClick(null, 1, 1); // "menu"
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoDinamicHolderFragment);
		InfoDinamicHolderFragment holder = (InfoDinamicHolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// One tab per menu folder, in the order bar then kitchen.
		waitFor(() -> holder.m_TabLayout.getTabCount() == 2);
		assertEquals("bar", holder.m_TabLayout.getTabAt(0).getText().toString());
		assertEquals("kitchen", holder.m_TabLayout.getTabAt(1).getText().toString());

		BarInfoFragment page = (BarInfoFragment) page(holder, "menu_bar");
		GridView grid = page.getView().findViewById(R.id.gridView1);
		// The bar folder has three items, so the loaded grid has three child views.
		waitFor(() -> grid.getChildCount() == 3);
		BarMenuItem mojito = (BarMenuItem) grid.getItemAtPosition(1);
		assertEquals(IMAGES + "menu_bar/mojito_preview.png", mojito.getPreviewImgSrc());
		// the cell is sized from the big image (300x400): half the screen's width, 4:3 high
		View cellImage = grid.getChildAt(1).findViewById(R.id.imageView);
		assertEquals(300, mojito.imageWidth);
		// The cell keeps the big image's 3:4 shape, with height equal to width times 4/3 within 2
		// px; for example, a 540 px wide cell is 720 px high.
		assertEquals(cellImage.getWidth() * 4 / 3, cellImage.getHeight(), 2);

		// pull to refresh: all images asked for again, the list loaded anew
		Loader<?> before = page.getLoaderManager().getLoader(BarInfoAdapter.ID);
		// Clears recorded service starts so the next one read comes from the refresh.
		shadowOf(app).clearStartedServices();
		pull(page.getView().findViewById(R.id.refresh));
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(DownloadImagesService.class.getName(), refresh.getComponent().getClassName());
		// The refresh asks DownloadImagesService to fetch every image again through
		// REFRESH_ALL_KEY.
		assertTrue(refresh.getBooleanExtra(DownloadImagesService.REFRESH_ALL_KEY, false));
		// The loader taken before the pull must have been replaced, showing that the list is
		// loaded anew.
		assertNotSame(before, page.getLoaderManager().getLoader(BarInfoAdapter.ID));
		// The refresh is over once the spinner stops and the three cells are back.
		waitFor(() -> !((SwipeRefreshLayout) page.getView().findViewById(R.id.refresh)).isRefreshing() && grid.getChildCount() == 3);

		// another screen chosen: the holder's pages leave with it
		drawer.performItemClick(null, 2, 2); // "info"
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != holder);
		// Choosing the info screen at position 2 replaces the holder, and its child pages are no
		// longer resumed.
		assertFalse(page.isResumed());
	}

	@Test
	public void barActivitiesShowTabOrTabsHolder() throws Exception {
		startSite();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

		// The last argument names one folder, so a single BarMenuFragment is shown; with null, the
		// tabbed MenuDinamicHolderFragment is shown instead.
		MenuBarActivity.startActivity(caller, "Бар", "menu", "menu_bar");
		FragmentActivity menu = start(MenuBarActivity.class, caller);
		BarMenuFragment menuTab = (BarMenuFragment) menu.getSupportFragmentManager().findFragmentById(R.id.gallery_container);
		GridView grid = menuTab.getView().findViewById(R.id.gridView1);
		waitFor(() -> grid.getChildCount() == 3);
		// Each cell shows the item's name, and its price and size.
		assertEquals("Пиво светлое", text(grid.getChildAt(0), R.id.info_textView));
		assertEquals("250 р./0,5 л", text(grid.getChildAt(0), R.id.info_textView2));
		// a cell whose image failed to load, reused for an item without a preview, shows the placeholder
		BarMenuAdapterBase adapter = (BarMenuAdapterBase) grid.getAdapter();
		((BarMenuItem) adapter.getItem(0)).setPreviewImgSrc(IMAGES + "missing.png");
		((BarMenuItem) adapter.getItem(1)).setPreviewImgSrc(null);
		// Item 0 gets an image that fails to load and item 1 gets no preview; the cell made for
		// item 0 is then reused for item 1.
		View cell = adapter.getView(0, null, grid);
		// The progress bar hides once the failed load ends, leaving the cell in its failed state.
		waitFor(() -> cell.findViewById(R.id.progressBar2).getVisibility() != View.VISIBLE);
		adapter.getView(1, cell, grid);
		// Reused for an item without a preview, the image view must be visible again so the
		// placeholder shows.
		assertEquals(View.VISIBLE, cell.findViewById(R.id.imageView).getVisibility());

		MenuBarActivity.startActivity(caller, "Меню", "menu", null);
		FragmentActivity menuTabs = start(MenuBarActivity.class, caller);
		assertTrue(menuTabs.getSupportFragmentManager().findFragmentById(R.id.gallery_container) instanceof MenuDinamicHolderFragment);

		InfoBarActivity.startActivity(caller, "Фото", "info", "info_photos");
		FragmentActivity info = start(InfoBarActivity.class, caller);
		BarInfoFragment infoTab = (BarInfoFragment) info.getSupportFragmentManager().findFragmentById(R.id.gallery_container);
		waitFor(() -> ((GridView) infoTab.getView().findViewById(R.id.gridView1)).getChildCount() == 3);

		// Given a drawable id instead of a folder, InfoBarActivity shows the tabbed holder with
		// that drawable as the root background.
		InfoBarActivity.startActivity(caller, "Инфо", "info", R.drawable.no_image);
		FragmentActivity infoTabs = start(InfoBarActivity.class, caller);
		assertTrue(infoTabs.getSupportFragmentManager().findFragmentById(R.id.gallery_container) instanceof InfoDinamicHolderFragment);
		assertEquals(R.drawable.no_image, shadowOf(infoTabs.findViewById(R.id.root).getBackground()).getCreatedFromResId());
	}

	@Test
	public void cellClickOpensViewerOnThatImage() throws Exception {
		startSite();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

		// menu grid -> MenuImageViewActivity with the item's texts on each page
		MenuBarActivity.startActivity(caller, "Кухня", "menu", "menu_kitchen");
		FragmentActivity menu = start(MenuBarActivity.class, caller);
		GridView menuGrid = menu.getSupportFragmentManager().findFragmentById(R.id.gallery_container).getView().findViewById(R.id.gridView1);
		waitFor(() -> menuGrid.getChildCount() == 3);
		// Clicking cell 1 opens the viewer at page 1 of the same folder.
		menuGrid.performItemClick(menuGrid.getChildAt(1), 1, 1);
		ViewPager menuPager = start(MenuImageViewActivity.class, menu).findViewById(R.id.image_pager);
		assertEquals(1, menuPager.getCurrentItem());
		// Menu viewer pages carry the item's name, and its price and weight.
		assertEquals("Пицца Маргарита", text(shownPage(menuPager), R.id.info_textView));
		assertEquals("560 р./450 г", text(shownPage(menuPager), R.id.info_textView2));

		// info grid -> ImageViewActivity, the big image of the clicked cell shown
		InfoBarActivity.startActivity(caller, "События", "info", "info_events");
		FragmentActivity info = start(InfoBarActivity.class, caller);
		GridView infoGrid = info.getSupportFragmentManager().findFragmentById(R.id.gallery_container).getView().findViewById(R.id.gridView1);
		// The events folder has two items.
		waitFor(() -> infoGrid.getChildCount() == 2);
		infoGrid.performItemClick(infoGrid.getChildAt(1), 1, 1);
		ViewPager pager = start(ImageViewActivity.class, info).findViewById(R.id.image_pager);
		assertEquals(1, pager.getCurrentItem());
		ImageView image = shownPage(pager).findViewById(R.id.imageView);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// new_year_big.png is 300x400 (the other event's image is 400x300)
		assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}

	/** The activity that the caller started last, created and shown. */
	private static FragmentActivity start(Class<? extends FragmentActivity> type, Activity caller) {
		// Takes the last intent the caller started, requires that it targets type, and builds and
		// shows that activity from it.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The holder's page of that tab, once its view is made. */
	private static Fragment page(Fragment holder, String tab) throws Exception {
		// A one-element array lets the lambda hand the found fragment back out.
		Fragment[] page = new Fragment[1];
		waitFor(() -> {
			// Only a child whose TAB_KEY argument names the tab and whose view exists counts;
			// until then the poll repeats.
			for (Fragment f : holder.getChildFragmentManager().getFragments())
				if (f.getArguments() != null && tab.equals(f.getArguments().getString("TAB_KEY")) && f.getView() != null)
					page[0] = f;
			return page[0] != null;
		});
		return page[0];
	}

	/** The pager's child shown on screen (the current item). */
	private static View shownPage(ViewPager pager) {
		// The shown page is the child whose left edge sits at the pager's scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		throw new AssertionError("no page shown");
	}

	/** The layout's refresh listener called as the layout calls it once the user has pulled it down. */
	private static void pull(SwipeRefreshLayout layout) throws Exception {
		// Reads the private mListener field, where SwipeRefreshLayout keeps the listener given to
		// setOnRefreshListener, so the test can call it without a touch gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}
}
