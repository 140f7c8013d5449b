/*
 * Checks how ApiBase reads categories and menu items from the local site server, for both JSON
 * layouts: version 4's "menu" array and the "sections" layout of version 5 and up. The
 * image-folder mode passed to each loader decides which of an item's preview and big image paths
 * are filled. The second test makes every site answer unreadable through the static
 * Http.HTTP_CONTENT_CHARSET, first with nothing cached and then after loadJsonPage has saved a
 * full download. It restores the charset in finally so later tests still read the site.
 */
package ru.velsarix.karaoke;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ru.velsarix.karaoke.fragments.CategoriesData;

import static org.junit.Assert.*;

public class ApiBaseTest extends AppTestBase {

	/**
	 * Site image paths come back prefixed with this address plus the folder, for example
	 * menu_bar/beer_big.png, so it must match the local site server.
	 */
	static final String IMAGES = "http://127.0.0.1:18080/images/";

	@Test
	public void menuLayoutsParsed() throws Exception {
		startSite();
		// version 4: "menu" array of {"<section>_<tab>": [items]}
		CategoriesData info = ApiBase.loadCategories(4, "info");
		assertNull(info.getError());
		assertEquals(Arrays.asList("events", "photos"), info.getTitles());
		assertEquals(Arrays.asList("info_events", "info_photos"), info.getFolders());

		// Both-folders mode fills preview and big paths; the big-only call further down leaves the
		// preview null.
		List<BarMenuItem> bar = new Api().loadBarMenuItems("menu", "menu_bar", ApiBase.USE_BOTH_IMAGES_FOLDERS).getItems();
		assertEquals(3, bar.size());
		BarMenuItem beer = bar.get(0);
		assertEquals("beer", beer.getName());
		assertEquals("Пиво светлое", beer.getTitle());
		assertEquals("Разливное, нефильтрованное", beer.getDescription());
		assertEquals("250 р.", beer.getCost());
		assertEquals("0,5 л", beer.getWeight());
		assertEquals(IMAGES + "menu_bar/beer_preview.png", beer.getPreviewImgSrc());
		assertEquals(IMAGES + "menu_bar/beer_big.png", beer.getBigImgSrc());
		BarMenuItem bigOnly = new Api().loadBarMenuItems("menu", "menu_bar", ApiBase.USE_BIG_IMAGES_FOLDER).getItems().get(0);
		assertNull(bigOnly.getPreviewImgSrc());
		assertEquals(IMAGES + "menu_bar/beer_big.png", bigOnly.getBigImgSrc());

		// version 5 and up: "sections", with tabs or with their images directly
		JSONObject doc = new JSONObject("{sections:[{name:info, has_tabs:true, tabs:["
				+ "{name:events, images:[{name:a, img_preview:{path:pa}, img_big:{path:ba}}]},"
				+ "{name:photos, images:[{name:b}, {name:c}]}]},"
				+ "{name:menu, has_tabs:false, images:[{name:d, title:D, cost:'10', img_preview:{path:pd}}]}]}");
		BarMenuItemsListData events = new BarMenuItemsListData();
		// In preview-only mode the preview path is kept exactly as given ("pa"), without the
		// IMAGES prefix, and the big path stays null although the JSON has one.
		ApiBase.readSections(doc, "info", "events", events, ApiBase.USE_PREVIEW_IMAGES_FOLDER);
		assertEquals(1, events.getItems().size());
		assertEquals("pa", events.getItems().get(0).getPreviewImgSrc());
		assertNull(events.getItems().get(0).getBigImgSrc());
		BarMenuItemsListData menu = new BarMenuItemsListData();
		// A null tab reads a section without tabs, taking its images directly; cost comes through
		// as the string "10".
		ApiBase.readSections(doc, "menu", null, menu, ApiBase.USE_BOTH_IMAGES_FOLDERS);
		assertEquals(1, menu.getItems().size());
		assertEquals("D", menu.getItems().get(0).getTitle());
		assertEquals("10", menu.getItems().get(0).getCost());
	}

	@Test
	public void siteGoneGivesLastFullDownload() throws Exception {
		startSite();
		String charset = Http.HTTP_CONTENT_CHARSET;
		try {
			// the site gone, nothing cached yet: no tabs, no items, no error
			Http.HTTP_CONTENT_CHARSET = "x-unreadable"; // every answer of the site now fails to read (IOException)
			assertTrue(ApiBase.loadCategories(4, "menu").getTitles().isEmpty());
			assertTrue(new Api().loadBarMenuItems("menu", "menu_bar", ApiBase.USE_BOTH_IMAGES_FOLDERS).getItems().isEmpty());

			// a full download is cached...
			Http.HTTP_CONTENT_CHARSET = charset;
			// loadJsonPage must finish before the charset is broken again, because the file it
			// writes at LAST_LOADED_JSON_PATH is what the later loads fall back to.
			new Api().loadJsonPage();
			assertTrue(new File(new Api().LAST_LOADED_JSON_PATH).isFile());

			// ...and stands in for the site when it is gone
			Http.HTTP_CONTENT_CHARSET = "x-unreadable";
			CategoriesData menu = ApiBase.loadCategories(4, "menu");
			assertNull(menu.getError());
			assertEquals(Arrays.asList("bar", "kitchen"), menu.getTitles());
			List<BarMenuItem> kitchen = new Api().loadBarMenuItems("menu", "menu_kitchen", ApiBase.USE_BOTH_IMAGES_FOLDERS).getItems();
			assertEquals(3, kitchen.size());
			assertEquals("Пицца Маргарита", kitchen.get(1).getTitle());
		} finally {
			// Restored even when an assertion fails, since the field is static and read by every
			// later test.
			Http.HTTP_CONTENT_CHARSET = charset;
		}
	}
}
