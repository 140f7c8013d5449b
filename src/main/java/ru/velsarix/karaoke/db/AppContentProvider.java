/*
 * Serves the karaoke songs table through content URIs, matching "Songs" for the whole table and
 * "Songs/#" for a single song. Queries, inserts and updates go to the SQLiteOpenHelper chosen by
 * DataBaseHelper, and each result or change is tied to its URI so observers are notified. rebase
 * swaps that helper for a newly built one, so a change of database name or mode takes effect
 * without restarting the provider.
 */
package ru.velsarix.karaoke.db;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.Consts;

public class AppContentProvider extends ContentProvider {

	private SQLiteOpenHelper mOpenHelper;

	public static String AUTHORITY() {
		return Consts.App.DB_AUTHORITY;
	}

	/**
	 * Match codes returned by sURIMatcher. Any other URI gets NO_MATCH, which makes query,
	 * getType, insert and update throw IllegalArgumentException.
	 */
	protected static final int SONGS = 10;
	public static final int SONGS_ID = 20;
	protected static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY(), "Songs", SONGS);
		sURIMatcher.addURI(AUTHORITY(), "Songs/#", SONGS_ID);
	}

	/**
	 * Reaches this app's own provider instance through the resolver and resets its helper.
	 * getLocalContentProvider returns the instance only when the provider runs in the caller's
	 * process.
	 */
	public static void rebase() {
		ContentResolver resolver = App.getInstance().getContentResolver();
		ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY());
		AppContentProvider provider = (AppContentProvider) client.getLocalContentProvider();
		provider.resetDatabase();
		client.release();
	}

	/**
	 * Closes the current helper before replacing it, so the new helper picks up the current
	 * database name and the online or local choice.
	 */
	public void resetDatabase() {
		mOpenHelper.close();
		mOpenHelper = DataBaseHelper.getInstance();
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = DataBaseHelper.getInstance();
		return true;
	}

	@Override
	public Cursor query(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String tableName;
		String defaultOrder;

		switch (sURIMatcher.match(uri)) {
			case SONGS: {
				tableName = Contracts.Songs.TABLE_NAME;
				defaultOrder = Contracts.Songs.DEFAULT_SORT_ORDER;
				qb.setTables(tableName);
			}
				break;
			case SONGS_ID: {
				tableName = Contracts.Songs.TABLE_NAME;
				defaultOrder = Contracts.Songs.DEFAULT_SORT_ORDER;
				qb.setTables(tableName);
				// For Songs/42 this adds the condition karaoke_id='42', with the last path segment
				// quoted and escaped. SQLiteQueryBuilder then combines it with the caller's
				// selection.
				qb.appendWhere(Contracts.Songs.ID + "=");
				qb.appendWhereEscapeString(uri.getLastPathSegment());
			}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// A null or empty sortOrder falls back to "_id ASC".
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = defaultOrder;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// register to watch a content URI for changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {
		String result;

		switch (sURIMatcher.match(uri)) {
			case SONGS:
				result = Contracts.Songs.CONTENT_TYPE;
				break;
			case SONGS_ID:
				result = Contracts.Songs.CONTENT_ITEM_TYPE;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId;
		String tableName;
		switch (sURIMatcher.match(uri)) {
			case SONGS:
				tableName = Contracts.Songs.TABLE_NAME;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase _db = mOpenHelper.getWritableDatabase();
		try {
			// On failure insertOrThrow raises SQLException instead of returning -1. So the
			// returned URI carries a real row id, for example Songs/7 for row 7.
			rowId = _db.insertOrThrow(tableName, null, values);
			Uri result = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(result, null);
			return result;
		} finally {

		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String tableName;
		int updCount;
		String id = uri.getLastPathSegment();

		switch (sURIMatcher.match(uri)) {
		case SONGS_ID:
			tableName = Contracts.Songs.TABLE_NAME;
			// Only a single song can be updated. A caller's selection narrows the match with AND,
			// so "favorite=?" gives "karaoke_id=? AND (favorite=?)".
			String updateWhereClause = Contracts.Songs.ID + "=?"
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			String[] updateWhereArgs = prependArg(id, selectionArgs);
			try {
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				updCount = db.update(tableName, values, updateWhereClause, updateWhereArgs);

			} finally {

			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notify any watchers of the change
		getContext().getContentResolver().notifyChange(uri, null);
		return updCount;
	}

	/**
	 * Puts the URI id ahead of the caller's arguments to match the placeholder order: "42" and
	 * {"1"} give {"42","1"}, and a null array gives {"42"}.
	 */
	private static String[] prependArg(String first, String[] rest) {
		int restLength = rest == null ? 0 : rest.length;
		String[] result = new String[restLength + 1];
		result[0] = first;
		if (restLength > 0) {
			System.arraycopy(rest, 0, result, 1, restLength);
		}
		return result;
	}

}
