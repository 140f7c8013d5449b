/*
 * Names the songs table, its columns, its content URI and its MIME types for use with
 * AppContentProvider.
 */
package ru.velsarix.karaoke.db;

import android.net.Uri;

public class Contracts {

	public static class Songs {
		public static final String TABLE_NAME = "karaoke_tracks";
		public static final String ID = "karaoke_id";
		public static final String TITLE = "title";
		public static final String BACK_VOCAL = "back_vocal";
		public static final String AUTHOR = "author";
		public static final String FAVORITE = "favorite";
		public static final String TYPE = "type";
		public static final String SEARCH_TEXT = "searchtext";

		/**
		 * Built on each call from the provider authority. This path matches the provider's
		 * whole-table code SONGS.
		 */
		public static Uri CONTENT_URI() {
			return Uri.parse("content://" + AppContentProvider.AUTHORITY() + "/Songs");
		}

		/**
		 * Used by the provider when a query gives no sort order.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/Songs";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/Song";
	}
}
