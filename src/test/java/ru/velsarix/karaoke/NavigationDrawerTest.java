/*
 * Drives OldMainActivtiy's navigation drawer. It covers which NavItems rows appear, what a
 * fragment row or an action row does when clicked, how the chosen row is remembered in
 * AppPreferences for the next start, and the Back-button sequence. The helpers build the activity
 * and idle the main looper so fragment transactions are applied before the container or drawer is
 * inspected. click builds a row view from the adapter and passes it to performItemClick, as a tap
 * would. The position constants must follow the order of NavItems.getItems().
 */
package ru.velsarix.karaoke;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.velsarix.karaoke.fragments.gallery.BaseDinamicHolderFragment.CategoriesLoader;
import ru.velsarix.karaoke.fragments.gallery.InfoDinamicHolderFragment;
import ru.velsarix.karaoke.fragments.songs.BaseSongsFragment;
import ru.velsarix.karaoke.fragments.songs.SongsHolderFragment;
import ru.velsarix.karaoke.navitems.NavItems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationDrawerTest extends AppTestBase {

	// positions in NavItems.getItems()
	private static final int MENU = 1, SEPARATOR = 3, ADM = 4, DLVR = 5, MAP = 7, SITE = 8, REVIEWS = 9, GROUP = 10, SOCIAL_ROW = 11;

	/**
	 * Idling after setup lets transactions and work posted during creation run, so the first
	 * fragment is in place when the caller looks.
	 */
	static OldMainActivtiy startMain(Intent intent) {
		OldMainActivtiy main = Robolectric.buildActivity(OldMainActivtiy.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static NavigationDrawerFragment drawer(OldMainActivtiy main) {
		// The drawer sits in the framework fragment manager, while the content is looked up in the
		// support one (see shown).
		return (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer);
	}

	static Fragment shown(OldMainActivtiy main) {
		// Idles first so a replace committed by a click has been applied.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The drawer slides in frames: the window draws them (computeScroll) as time passes. */
	private static void settleDrawer(OldMainActivtiy main) {
		View decor = main.getWindow().getDecorView();
		// Drawing needs a canvas of the decor view's size; the bitmap only receives the frames and
		// is discarded.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Fifty steps of 20 ms give the slide one second of clock with one draw per step, and each
		// draw lets computeScroll advance the drawer.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			decor.draw(canvas);
		}
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh, detached row, which is enough to
		// read its texts and hand to performItemClick.
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(ListView list, int position) {
		// The position doubles as the row id.
		list.performItemClick(row(list, position), position, position);
	}

	/** The drawer lists NavItems; a fragment item replaces the container and is where the next start opens. */
	@Test
	public void drawerItemShowsItsFragmentAndIsRemembered() {
		OldMainActivtiy main = startMain(null);
		ListView list = (ListView) drawer(main).getView();
		assertEquals(NavItems.getItems().size(), list.getAdapter().getCount());
		assertEquals(main.getString(R.string.songs), ((TextView) row(list, 0).findViewById(R.id.nav_item_title)).getText().toString());
		// The separator row is disabled, so it cannot be clicked.
		assertFalse(list.getAdapter().isEnabled(SEPARATOR));
		assertEquals(main.getString(R.string.socials_group), ((TextView) row(list, GROUP)).getText().toString());
		ViewGroup social = (ViewGroup) row(list, SOCIAL_ROW);
		// The social row holds buttons, and its first button is identified by its content
		// description.
		assertEquals(main.getString(R.string.vk), social.getChildAt(0).getContentDescription());
		assertTrue(shown(main) instanceof SongsHolderFragment);

		click(list, MENU);
		Fragment menu = shown(main);
		assertTrue(menu instanceof InfoDinamicHolderFragment);
		// The menu holder gets its folder through the FOLDER_KEY argument.
		assertEquals("menu", menu.getArguments().getString("FOLDER_KEY"));
		assertEquals(MENU, AppPreferences.getMainNavigationSelectedIndex());
		// the song tabs leave with their holder
		for (Fragment f : main.getSupportFragmentManager().getFragments()) assertFalse(f instanceof BaseSongsFragment);

		// A second activity in the same test reads the saved index, so both the shown fragment and
		// the checked row come back as MENU.
		OldMainActivtiy again = startMain(null);
		assertTrue(shown(again) instanceof InfoDinamicHolderFragment);
		assertEquals(MENU, ((ListView) drawer(again).getView()).getCheckedItemPosition());
	}

	/** A replaced fragment is left to the fragment manager, which keeps it for the back stack: its loader lives on. */
	@Test
	public void replacedFragmentIsNotDestroyedByHand() {
		OldMainActivtiy main = startMain(null);
		ListView list = (ListView) drawer(main).getView();
		click(list, MENU);
		Fragment menu = shown(main);
		// The menu fragment's loader still exists after the songs row has replaced that fragment.
		assertNotNull(menu.getLoaderManager().getLoader(CategoriesLoader.ID));
		click(list, 0);
		assertTrue(shown(main) instanceof SongsHolderFragment);
		assertNotNull(menu.getLoaderManager().getLoader(CategoriesLoader.ID));
	}

	/** Action items run their intent, keep the shown fragment and are not remembered. */
	@Test
	public void actionItemsRunTheirIntentAndAreNotRemembered() {
		OldMainActivtiy main = startMain(null);
		ListView list = (ListView) drawer(main).getView();
		// The three arrays run in parallel: a click at positions[i] must start an activity with
		// actions[i] and the data string of uris[i].
		int[] positions = {ADM, DLVR, MAP, SITE, REVIEWS};
		String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
		int[] uris = {R.string.adm_tel_call, R.string.dlvr_tel_call, R.string.map_url, R.string.site_url, R.string.reviews_url};
		for (int i = 0; i < positions.length; i++) {
			click(list, positions[i]);
			// Each click's intent is popped at once, so the next iteration reads its own.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(actions[i], started.getAction());
			assertEquals(main.getString(uris[i]), started.getDataString());
		}
		((ViewGroup) row(list, SOCIAL_ROW)).getChildAt(0).performClick();
		Intent vk = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, vk.getAction());
		assertEquals(main.getString(R.string.vk_group_url), vk.getDataString());

		assertTrue(shown(main) instanceof SongsHolderFragment);
		// Index 0, the songs row, stays saved because action rows leave it unchanged.
		assertEquals(0, AppPreferences.getMainNavigationSelectedIndex());
	}

	/** Back opens the closed drawer, then asks for a second Back within two seconds to leave. */
	@Test
	public void backOpensDrawerThenNeedsSecondBackWithinTwoSeconds() {
		OldMainActivtiy main = startMain(null);
		NavigationDrawerFragment drawer = drawer(main);
		assertFalse(drawer.isDrawerOpen());
		// The first Back, with the drawer closed, opens it and shows no toast.
		main.onBackPressed();
		settleDrawer(main);
		assertTrue(drawer.isDrawerOpen());
		String again = main.getString(R.string.please_select_back_again);
		assertFalse(ShadowToast.showedToast(again));

		main.onBackPressed();
		// The second Back, with the drawer open, only shows the toast.
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		Toast first = ShadowToast.getLatestToast();
		assertFalse(main.isFinishing());
		// 2.1 s on the clock passes the two-second window, so the next Back counts as a first one
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertTrue(drawer.isDrawerOpen());
		// the flag was reset after 2 s: this Back asked again
		assertNotSame(first, ShadowToast.getLatestToast());
		assertEquals(again, ShadowToast.getTextOfLatestToast());

		// This Back comes within two seconds of the last toast, so the activity finishes.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
