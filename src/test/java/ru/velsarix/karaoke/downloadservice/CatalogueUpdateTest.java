/*
 * Drives DbDownloadService against the served site to check how the song catalogue gets replaced.
 * The first test lets App start the service and runs it. It then expects the open song list to
 * grow from the 40 asset songs to the site's 45, with the favourite kept and the local JSON record
 * updated. songsAfterUpdate runs the service on the test thread and counts songs through the
 * resolver. The second test checks that the asset catalogue and its record stay when there is no
 * network, when the site answers with an error, and when the download cannot be stored.
 */
package ru.velsarix.karaoke.downloadservice;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppInitializator;
import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.FileUtils;
import ru.velsarix.karaoke.db.Contracts;
import ru.velsarix.karaoke.fragments.songs.SongsListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue update that App starts through DbDownloadService. */
public class CatalogueUpdateTest extends AppTestBase {

	/**
	 * Song counts of the catalogue copied from the assets and of the one the site serves; the song
	 * list's count tells which one is loaded.
	 */
	private static final int ASSET_SONGS = 40;
	private static final int SITE_SONGS = 45;
	/**
	 * A modification time far in the past; a file that still carries it after an update was not
	 * rewritten.
	 */
	private static final long OLD = 1_000_000_000L;

	@Test
	public void serviceDownloadsNewerCatalogueAndSongListShowsIt() throws Exception {
		startSite();
		new AppInitializator().initialize(); // what the splash does before the main screen
		setFavorite(2001); // a favourite in the old catalogue
		// The main activity is created and resumed after initialization, as in the app; waitFor
		// then polls until its song list shows the asset catalogue.
		ActivityController<OldMainActivtiy> main = Robolectric.buildActivity(OldMainActivtiy.class).setup();
		waitFor(() -> songsList(main.get()).getCount() == ASSET_SONGS);

		Intent intent;
		// Skips the other services App started until it reaches the intent sent to
		// DbDownloadService.
		do {
			intent = shadowOf(App.getInstance()).getNextStartedService();
		} while (!DbDownloadService.class.getName().equals(intent.getComponent().getClassName()));
		// startCommand hands the intent to the service the way the system would; the already open
		// song list must then pick up the 45 new songs without the activity being rebuilt.
		Robolectric.buildIntentService(DbDownloadService.class, intent).create().startCommand(0, 1);

		waitFor(() -> songsList(main.get()).getCount() == SITE_SONGS);
		assertTrue("favourite carried over", isFavorite(2001));
		// The stored record's filesize must equal the length of the file the site served.
		assertEquals(new File("stubs/site/data/karaoke_new.sqlite").length(), localRecord().getInt("filesize"));

		// the catalogue now matches the site's description: the next check does not fetch it again
		File catalogue = new File(DownloadBaseService.getLocalFilePath());
		// Backdating the file lets the check below tell whether the second update rewrote it: a
		// time still equal to OLD means nothing was downloaded.
		assertTrue(catalogue.setLastModified(OLD));
		assertEquals(SITE_SONGS, songsAfterUpdate());
		assertEquals(OLD, catalogue.lastModified());
	}

	@Test
	public void oldCatalogueStaysWithoutNetworkAndAfterFailedDownload() throws Exception {
		startSite();
		new AppInitializator().initialize();
		JSONObject assetRecord = localRecord();
		File catalogue = new File(DownloadBaseService.getLocalFilePath());

		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the update keeps the copy in place or copies the assets again;
		// the saved NetworkInfo is restored afterwards for the later steps.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("no network: the copy in place stays", ASSET_SONGS, songsAfterUpdate());
		assertTrue(catalogue.delete());
		assertEquals("no network, no copy: the asset copy is made", ASSET_SONGS, songsAfterUpdate());
		shadowOf(cm).setActiveNetworkInfo(network);

		// the site holds no newer file and answers {"error": ...}
		File newer = new File("stubs/site/data/karaoke_new.sqlite");
		File aside = new File(newer.getPath() + ".aside");
		// Moving the newer file away makes the site answer with an error; the finally block moves
		// it back even if an assertion fails, so later runs still find it.
		assertTrue(newer.renameTo(aside));
		try {
			assertEquals("error answer", ASSET_SONGS, songsAfterUpdate());
			assertEquals(assetRecord.toString(), localRecord().toString());
		} finally {
			assertTrue(aside.renameTo(newer));
		}

		// the downloaded file cannot be stored: a non-empty folder holds its temporary name
		assertTrue(new File(catalogue.getPath() + "_tmp", "x").mkdirs());
		// A non-empty directory at the catalogue path plus "_tmp" blocks storing the download
		// there, so the update fails and both the catalogue and its record must stay as they were.
		assertEquals("failed download", ASSET_SONGS, songsAfterUpdate());
		assertEquals(assetRecord.toString(), localRecord().toString());
	}

	/**
	 * Looks for the song list among the child fragments of the activity's fragments; until
	 * SongsListFragment has a view, it returns an empty detached ListView whose count is 0, so
	 * waitFor keeps polling.
	 */
	private static ListView songsList(OldMainActivtiy activity) {
		for (android.support.v4.app.Fragment holder : activity.getSupportFragmentManager().getFragments())
			for (android.support.v4.app.Fragment f : holder.getChildFragmentManager().getFragments())
				if (f.getClass() == SongsListFragment.class && f.getView() != null)
					return (ListView) f.getView().findViewById(R.id.lvListSong);
		return new ListView(activity);
	}

	private static int songsAfterUpdate() throws Exception {
		// onHandleIntent is called directly on a created service with an empty intent, so the
		// update has finished before the songs are counted.
		Robolectric.buildIntentService(DbDownloadService.class).create().get().onHandleIntent(new Intent());
		try (Cursor c = App.getInstance().getContentResolver().query(Contracts.Songs.CONTENT_URI(), null, null, null, null)) {
			return c.getCount();
		}
	}

	private static void setFavorite(long songId) {
		ContentValues values = new ContentValues();
		values.put(Contracts.Songs.FAVORITE, true);
		App.getInstance().getContentResolver().update(ContentUris.withAppendedId(Contracts.Songs.CONTENT_URI(), songId), values, null, null);
	}

	private static boolean isFavorite(long songId) {
		try (Cursor c = App.getInstance().getContentResolver().query(ContentUris.withAppendedId(Contracts.Songs.CONTENT_URI(), songId), null, null, null, null)) {
			// moveToFirst guards against an absent song, which reads as not favourite.
			return c.moveToFirst() && c.getInt(c.getColumnIndex(Contracts.Songs.FAVORITE)) == 1;
		}
	}

	/** The description the app keeps of its catalogue file. */
	private static JSONObject localRecord() throws Exception {
		// Reads karaoke.sqlitedb_json from the app's files dir; comparing its toString before and
		// after shows whether an update changed it.
		return new JSONObject(FileUtils.readFileText(App.getInstance().getFilesDir() + "/karaoke.sqlitedb_json"));
	}
}
