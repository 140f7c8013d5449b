/*
 * Checks DownloadImagesService against the served image site. It tests which images land in the
 * app's files dir, when a later run fetches an image again, and that download writes only inside
 * the files dir. Runs call onHandleIntent directly, so each one finishes before the assertions,
 * and file times set to OLD reveal whether a run rewrote a file. Between runs, the manifest read
 * with getLocalJson is edited and written back with setLocalJson, so the service sees a changed
 * site.
 */
package ru.velsarix.karaoke.downloadservice;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import ru.velsarix.karaoke.AppTestBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadImagesServiceTest extends AppTestBase {

	/**
	 * Base URL of the images on the served site; local maps a path under it to the file the
	 * service keeps for that image.
	 */
	static final String IMAGES = "http://127.0.0.1:18080/images/";
	static final long OLD = 1_000_000_000L;

	@Test
	public void serviceStartedByAppDownloadsImagesOnce() throws Exception {
		startSite();
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		// Skips the other services the application started until it reaches the
		// DownloadImagesService intent; Robolectric only records a service start, so the test runs
		// the service itself.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!DownloadImagesService.class.getName().equals(started.getComponent().getClassName()));
		run(started);

		File beer = local("menu_bar/beer_big.png");
		assertArrayEquals(Files.readAllBytes(new File("stubs/site/data/menu/menu_bar/beer_big.png").toPath()), Files.readAllBytes(beer.toPath()));
		// Counts every file under images recursively: 11 items with a preview and a big image each
		// make 22.
		assertEquals(22, count(new File(app.getFilesDir(), "images"))); // preview and big image of all 11 items
		// JSON output escapes slashes as "\/", so they are turned back into "/" before searching
		// for the URLs.
		String manifest = DownloadImagesService.getLocalJson().toString().replace("\\/", "/");
		assertTrue(manifest.contains(IMAGES + "menu_bar/beer_big.png"));
		assertTrue(manifest.contains(IMAGES + "info_photos/stage_preview.png"));

		// a second run fetches nothing: the file_times are those recorded
		beer.setLastModified(OLD);
		// A second run with the manifest unchanged must leave beer_big.png with its OLD time.
		run(new Intent(app, DownloadImagesService.class));
		assertEquals(OLD, beer.lastModified());
	}

	@Test
	public void imageFetchedAgainWhenMissingChangedUnrecordedOrRefreshAll() throws Exception {
		startSite();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadImagesService.class);
		run(intent);
		File beer = local("menu_bar/beer_big.png"), mojito = local("menu_bar/mojito_big.png");
		File battle = local("info_events/battle_big.png"), pizza = local("menu_kitchen/pizza_big.png");
		// Three images marked OLD plus one deleted give four cases: the deleted mojito must come
		// back, beer (changed on the site) and battle (in a folder missing from the manifest) must
		// be fetched again, and the unchanged pizza must be left alone.
		for (File f : new File[] { beer, battle, pizza })
			f.setLastModified(OLD);
		mojito.delete();
		JSONObject manifest = DownloadImagesService.getLocalJson();
		changeFileTime(manifest, IMAGES + "menu_bar/beer_big.png"); // the site's beer image changed since
		JSONArray folders = manifest.getJSONArray("menu");
		// Drops the manifest's folder entry holding info_events, so to the service that folder
		// looks new.
		for (int i = 0; i < folders.length(); i++)
			if (folders.getJSONObject(i).has("info_events"))
				folders.remove(i); // a folder new to the manifest
		DownloadImagesService.setLocalJson(manifest.toString());
		run(intent);
		assertTrue(mojito.isFile());
		assertNotEquals(OLD, beer.lastModified());
		assertNotEquals(OLD, battle.lastModified());
		assertEquals(OLD, pizza.lastModified());

		// REFRESH_ALL_KEY makes the service fetch even unchanged images, so pizza loses its OLD
		// time.
		run(intent.putExtra(DownloadImagesService.REFRESH_ALL_KEY, true));
		assertNotEquals(OLD, pizza.lastModified());
	}

	@Test
	public void downloadRefusesPathOutsideFilesDir() throws Exception {
		// a server that answers every path (the site stand-in itself refuses "..")
		HttpServer any = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server is bound to port 0 so the system picks a free port, which getAddress reads
		// back; every request gets the 4 bytes "data".
		any.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("data".getBytes());
			ex.close();
		});
		any.start();
		try {
			String site = "http://127.0.0.1:" + any.getAddress().getPort();
			File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
			// The ".." path would resolve outside the files dir, so download must return false and
			// write nothing next to it, while a path under images is written.
			assertFalse(DownloadImagesService.download(site + "/../outside.png"));
			assertFalse(new File(filesDir.getParentFile(), "outside.png").exists());
			assertTrue(DownloadImagesService.download(site + "/images/inside.png"));
			assertTrue(new File(filesDir, "images/inside.png").isFile());
		} finally {
			any.stop(0);
		}
	}

	/**
	 * Creates the service and calls onHandleIntent on this thread, so the run is over when this
	 * returns.
	 */
	private static void run(Intent intent) {
		Robolectric.buildIntentService(DownloadImagesService.class, intent).create().get().onHandleIntent(intent);
	}

	private static File local(String image) {
		return new File(DownloadImagesService.getLocalFilePath(IMAGES + image));
	}

	/**
	 * Counts the files in the tree below dir, descending into each subfolder.
	 */
	private static int count(File dir) {
		int n = 0;
		for (File f : dir.listFiles())
			n += f.isDirectory() ? count(f) : 1;
		return n;
	}

	/** Sets another file_time on the manifest's entries for that image, whatever their nesting. */
	private static void changeFileTime(Object node, String path) throws Exception {
		// Walks every object and array; an object whose path equals the image URL gets file_time
		// 1, so its recorded time no longer matches, and its own values are searched as well.
		if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			if (path.equals(o.optString("path")))
				o.put("file_time", 1);
			JSONArray names = o.names();
			// names() returns null for an empty object, which the loop condition stops on.
			for (int i = 0; names != null && i < names.length(); i++)
				changeFileTime(o.get(names.getString(i)), path);
		} else if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++)
				changeFileTime(((JSONArray) node).get(i), path);
		}
	}
}
