/*
 * Stores song requests per table number in the "requests" table and reads them back as
 * RequestSongItem lists for the queue. Each public method takes the shared DataBaseHelper, opens a
 * database, runs its statement and closes the database again, so no connection is held between
 * calls. Each method that changes rows, apart from setSongOrder, then broadcasts
 * TABLE_DATA_CHANGED_INTENT so listeners can reload. getSongs and getSongsByJson build the play
 * order by taking up to CIRCLE_COUNT songs from each table in turn, tables in ascending number.
 * Song details come from the karaoke_tracks catalogue through KaraokeTracksTable cursors.
 */
package ru.velsarix.karaoke.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.R;
import ru.selvavio.interfaces.RequestSongItem;

public class RequestsTable {
	public static final String TABLE_NAME = "requests";
	public static final String COLUMN_KARAOKE_ID = "karaoke_id";
	public static final String COLUMN_DATE_ADDED = "date_added";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_EXECUTED = "executed";

	public static final String COLUMN_SORT_ORDER = "sort_order";
	public static final String COLUMN_TABLE_NUM = "table_num";
	public static final String COLUMN_TABLE_SORT_ORDER = "table_sort_order";
	/**
	 * Action of the broadcast sent by notifyChanged after each change.
	 */
	public static final String TABLE_DATA_CHANGED_INTENT = "RequestsTable.TABLE_DATA_CHANGED_INTENT";

	/**
	 * Uses the table number stored in AppPreferences; otherwise the same as addSong(int, long).
	 */
	public void addSong(long karaokeId) {
		SQLiteDatabase db = null;
		try {
			SQLiteOpenHelper dbHelper = DataBaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();
			// Removing the song from every table first keeps each karaoke id in at most one row,
			// so re-adding a song moves it rather than duplicating it.
			deleteById(db, karaokeId);
			ContentValues values = new ContentValues();
			values.put(COLUMN_KARAOKE_ID, karaokeId);
			values.put(COLUMN_TABLE_NUM, AppPreferences.Requests.getTableNum());
			// The maximum is taken over all tables, so the new request sorts after every existing
			// one: with a current maximum of 7 it gets 8.
			values.put(COLUMN_SORT_ORDER, getMax(db, COLUMN_SORT_ORDER) + 1);
			long rowsInserted = db.insertOrThrow(TABLE_NAME, null, values);
			// insertOrThrow returns the new row id; a value of zero or less is turned into an
			// exception so it reaches the log.
			if (rowsInserted <= 0)
				throw new Exception("БД: Ошибка добавления песни");
		} catch (Exception ex) {
			// Errors are only logged, not rethrown, and the broadcast below is sent whether or not
			// the insert worked.
			AppLog.e(App.getInstance(), ex);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();
	}

	public void notifyChanged() {
		App.getInstance().sendBroadcast(new Intent(TABLE_DATA_CHANGED_INTENT));
	}

	/**
	 * Adds the request under the given table; a song already queued at any table is removed from
	 * it first.
	 */
	public void addSong(int tableNum, long karaokeId) {
		SQLiteDatabase db = null;
		try {
			SQLiteOpenHelper dbHelper = DataBaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();
			deleteById(db, karaokeId);
			ContentValues values = new ContentValues();
			values.put(COLUMN_KARAOKE_ID, karaokeId);
			values.put(COLUMN_SORT_ORDER, getMax(db, COLUMN_SORT_ORDER) + 1);
			values.put(COLUMN_TABLE_NUM, tableNum);
			long rowsInserted = db.insertOrThrow(TABLE_NAME, null, values);
			if (rowsInserted <= 0)
				throw new Exception("БД: Ошибка добавления песни");
		} catch (Exception ex) {
			AppLog.e(App.getInstance(), ex);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();

	}

	/**
	 * Removes the song only from the given table; the same id at another table is kept.
	 */
	public void deleteById(long tableNum, long karaokeId) {
		SQLiteDatabase db = null;
		try {
			SQLiteOpenHelper dbHelper = DataBaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();
			final String query = "DELETE FROM " + TABLE_NAME + " where " + COLUMN_KARAOKE_ID + "=" + karaokeId + " and " + COLUMN_TABLE_NUM
					+ "=" + tableNum;
			assert db != null;
			db.execSQL(query);
		} catch (Exception ex) {
			AppLog.e(App.getInstance(), ex);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();
	}

	/**
	 * Removes the song from every table.
	 */
	public void deleteById(long karaokeId) {
		SQLiteDatabase db = null;
		try {
			SQLiteOpenHelper dbHelper = DataBaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();
			deleteById(db, karaokeId);
		} catch (Exception ex) {
			AppLog.e(App.getInstance(), ex);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();

	}

	/**
	 * Works on a database the caller has opened and will close; it also broadcasts, so callers
	 * that notify again send two broadcasts.
	 */
	private void deleteById(SQLiteDatabase db, long karaokeId) {
		final String query = "DELETE FROM " + TABLE_NAME + " where " + COLUMN_KARAOKE_ID + "=" + karaokeId;
		assert db != null;
		db.execSQL(query);
		notifyChanged();
	}

	/**
	 * Clears songs marked by setSongStateExecuted, for all tables at once.
	 */
	public void deleteExecuted() {
		SQLiteDatabase db = null;
		try {
			SQLiteOpenHelper dbHelper = DataBaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();
			final String query = "DELETE FROM " + TABLE_NAME + " where " + COLUMN_EXECUTED + "=1";
			assert db != null;
			db.execSQL(query);
		} catch (Exception ex) {
			AppLog.e(App.getInstance(), ex);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();
	}

	/**
	 * Returns the largest value of the column across all rows.
	 */
	private int getMax(SQLiteDatabase db, String fieldName) {
		final String MY_QUERY = "SELECT Max(" + fieldName + ") FROM " + TABLE_NAME;
		Cursor mcursor = null;
		try {
			mcursor = db.rawQuery(MY_QUERY, null);
			mcursor.moveToFirst();
			return mcursor.getInt(0);
		} finally {
			if (mcursor != null)
				mcursor.close();
		}
	}

	/**
	 * Without a catch block a failed delete propagates to the caller, and the broadcast is then
	 * skipped.
	 */
	public void deleteAll(int tableNum) {
		SQLiteDatabase db = null;
		try {
			SQLiteOpenHelper dbHelper = DataBaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();

			final String query = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_TABLE_NUM + "=" + tableNum;
			assert db != null;
			db.execSQL(query);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();
	}

	public void deleteAll() {
		SQLiteDatabase db = null;
		try {
			SQLiteOpenHelper dbHelper = DataBaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();
			final String query = "DELETE FROM " + TABLE_NAME;
			assert db != null;
			db.execSQL(query);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();
	}

	/**
	 * Returns null when the song is not requested at that table or is not in the catalogue, since
	 * the inner join then yields no row.
	 */
	public RequestSongItem getSong(int karaokeId, int tableNum) {
		RequestSongItem item = null;
		SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDbHelper.getReadableDatabase();
			assert db != null;
			c = db.rawQuery(
					"select t.*, r.table_num,  r.executed,  r.sort_order from karaoke_tracks t  inner join requests r on r.karaoke_id=t.karaoke_id where t.karaoke_id="
							+ karaokeId + " and  r." + COLUMN_TABLE_NUM + "=" + tableNum, null);
			if (c.moveToFirst()) {
				item = getSongItemFromCursor(c);
			}
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return item;
	}

	/**
	 * Rows already marked executed are left out; the rest come in request order.
	 */
	public List<RequestSongItem> getNotExecutedSongs(int tableNum) {
		List<RequestSongItem> data = new ArrayList<RequestSongItem>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {

			SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
			db = mDbHelper.getReadableDatabase();
			// Ordering by table number then sort order makes the rows of one table appear in
			// request order.
			c = (new KaraokeTracksTable()).getRequestsCursor(db, COLUMN_TABLE_NUM + "," + COLUMN_SORT_ORDER, null, COLUMN_TABLE_NUM + "="
					+ tableNum + " and " + COLUMN_EXECUTED + "<>1");

			while (c.moveToNext()) {
				RequestSongItem item = getSongItemFromCursor(c);
				data.add(item);
			}

		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return data;
	}

	public List<RequestSongItem> getSongs() {

		List<RequestSongItem> data = new ArrayList<RequestSongItem>();
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<Integer> tableNums = new ArrayList<Integer>();
		try {

			SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
			db = mDbHelper.getReadableDatabase();
			c = (new KaraokeTracksTable()).getRequestsCursor(db, COLUMN_TABLE_NUM + "," + COLUMN_SORT_ORDER, null, null);

			RequestSongItem item;
			// Maps table number to that table's requests, each list in request order from the
			// cursor.
			HashMap<Integer, List<RequestSongItem>> dbData = new HashMap<Integer, List<RequestSongItem>>();

			int songsCount = 0;

			while (c.moveToNext()) {
				item = getSongItemFromCursor(c);
				if (!dbData.containsKey(item.getTableNum()))
					dbData.put(item.getTableNum(), new ArrayList<RequestSongItem>());
				dbData.get(item.getTableNum()).add(item);
				if (!tableNums.contains(item.getTableNum()))
					tableNums.add(item.getTableNum());
				songsCount++;
			}
			Collections.sort(tableNums);
			// Songs per table per round.
			int circleCount = App.getInstance().getResources().getInteger(R.integer.CIRCLE_COUNT);
			// take up to circleCount songs from each table in turn until all songs are queued
			do {
				// Example with CIRCLE_COUNT 2, table 1 holding A, B, C and table 3 holding D:
				// round one gives A, B, D and round two gives C.
				for (int tableNum : tableNums)
					for (int j = 0; j < circleCount; j++) {
						List<RequestSongItem> items = dbData.get(tableNum);
						if (items.size() == 0)
							break;
						data.add(items.get(0));
						dbData.get(tableNum).remove(0);
					}
			} while (data.size() != songsCount);

		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return data;
	}

	/**
	 * Builds the queue from the given request items, filling in author, title, favorite and back
	 * vocal from the catalogue; table number and sort order come from the items themselves.
	 */
	public List<RequestSongItem> getSongsByJson(List<RequestSongItem> jsonSongItems) {
		List<RequestSongItem> data = new ArrayList<RequestSongItem>();

		// Returning early also keeps an empty "()" list out of the query.
		if (jsonSongItems.size() == 0)
			return data;

		// Builds an id list such as "(5,9,12)" for the catalogue query.
		StringBuilder cause = new StringBuilder();
		cause.append("(");
		int ind = 0;
		for (RequestSongItem jsonSongItem : jsonSongItems) {
			cause.append(jsonSongItem.getSongId());
			ind++;
			if (ind != jsonSongItems.size())
				cause.append(",");
		}
		cause.append(")");

		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<Integer> tableNums = new ArrayList<Integer>();
		try {

			SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
			db = mDbHelper.getReadableDatabase();
			c = (new KaraokeTracksTable()).getSongs(db, cause.toString());

			RequestSongItem item;
			HashMap<Integer, List<RequestSongItem>> dbData = new HashMap<Integer, List<RequestSongItem>>();

			int songsCount = 0;
			
			while (c.moveToNext()) {
				int karaokeId = c.getInt(c.getColumnIndex(COLUMN_KARAOKE_ID));
				item = null;
				// With duplicate song ids the first matching item is used.
				for (RequestSongItem jsonItem: jsonSongItems) 
					if (jsonItem.getSongId()==karaokeId) {
						item = jsonItem;
						break;
					}
					
				assert(item!=null);
				item.setAuthor(c.getString(c.getColumnIndex("author")));
				item.setTitle(c.getString(c.getColumnIndex("title")));
				item.setIsFavorite(c.getInt(c.getColumnIndex("favorite")) == 1);
				item.setBackVocal(c.getInt(c.getColumnIndex("back_vocal")) == 1);

				if (!dbData.containsKey(item.getTableNum()))
					dbData.put(item.getTableNum(), new ArrayList<RequestSongItem>());
				dbData.get(item.getTableNum()).add(item);
				if (!tableNums.contains(item.getTableNum()))
					tableNums.add(item.getTableNum());
				songsCount++;
			}
			// the cursor follows the catalogue: each table's songs are put back in their request order
			for (List<RequestSongItem> tableItems : dbData.values())
				Collections.sort(tableItems, new Comparator<RequestSongItem>() {
					public int compare(RequestSongItem a, RequestSongItem b) {
						// Subtraction gives ascending sort order.
						return a.getSortOrder() - b.getSortOrder();
					}
				});
			Collections.sort(tableNums);
			int circleCount = App.getInstance().getResources().getInteger(R.integer.CIRCLE_COUNT);
			// take up to circleCount songs from each table in turn until all songs are queued
			do {
				for (int tableNum : tableNums)
					for (int j = 0; j < circleCount; j++) {
						List<RequestSongItem> items = dbData.get(tableNum);
						if (items.size() == 0)
							break;
						data.add(items.get(0));
						dbData.get(tableNum).remove(0);
					}
			} while (data.size() != songsCount);

		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return data;

	}

	/**
	 * The cursor must carry the catalogue columns author, title, favorite and back_vocal as well
	 * as the request columns read here.
	 */
	public static RequestSongItem getSongItemFromCursor(Cursor c) {
		RequestSongItem item = new RequestSongItem();
		item.setSongId(c.getInt(c.getColumnIndex(COLUMN_KARAOKE_ID)));
		item.setAuthor(c.getString(c.getColumnIndex("author")));
		item.setTitle(c.getString(c.getColumnIndex("title")));
		item.setIsFavorite(c.getInt(c.getColumnIndex("favorite")) == 1);
		item.setBackVocal(c.getInt(c.getColumnIndex("back_vocal")) == 1);
		item.setExecuted(c.getInt(c.getColumnIndex(COLUMN_EXECUTED)) == 1);
		item.setTableNum(c.getInt(c.getColumnIndex(COLUMN_TABLE_NUM)));
		item.setSortOrder(c.getInt(c.getColumnIndex(COLUMN_SORT_ORDER)));
		return item;
	}

	/**
	 * Sort orders are changed one row at a time with no broadcast; callers decide when to notify.
	 */
	public void setSongOrder(int karaokeId, int table_num, int sortOrder) {
		SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getReadableDatabase();
			assert db != null;
			db.execSQL("update " + TABLE_NAME + " set " + COLUMN_SORT_ORDER + "=" + sortOrder + " where " + COLUMN_KARAOKE_ID
					+ "=" + karaokeId + " and " + COLUMN_TABLE_NUM + "=" + table_num);
		} finally {
			if (db != null)
				db.close();
		}

	}

	/**
	 * Counts requests at all tables; on an error it logs and reports false.
	 */
	public boolean hasSongs() {
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor mcursor = null;
		try {
			SQLiteOpenHelper dbHelper = DataBaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();
			final String MY_QUERY = "SELECT Count(*) FROM " + TABLE_NAME;
			mcursor = db.rawQuery(MY_QUERY, null);
			mcursor.moveToFirst();
			if (mcursor.getInt(0) > 0)
				result = true;
		} catch (Exception ex) {
			AppLog.e(App.getInstance(), ex);
		} finally {
			if (mcursor != null)
				mcursor.close();
			if (db != null)
				db.close();
		}
		return result;

	}

	/**
	 * Moves every request of one table to another; if the new number already has requests, the two
	 * sets merge.
	 */
	public void changeTableNum(int currentNum, int newNum) {
		SQLiteDatabase db = null;
		try {

			SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
			db = mDbHelper.getReadableDatabase();
			assert db != null;
			db.execSQL("update " + TABLE_NAME + " set " + COLUMN_TABLE_NUM + "=" + newNum + " where " + COLUMN_TABLE_NUM + "=" + currentNum);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();
	}

	/**
	 * The row stays in the table, but getNotExecutedSongs skips it until deleteExecuted removes
	 * it.
	 */
	public void setSongStateExecuted(int karaokeId, int tableNum) {

		SQLiteDatabase db = null;
		try {

			SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
			db = mDbHelper.getReadableDatabase();
			assert db != null;
			db.execSQL("update " + TABLE_NAME + " set " + COLUMN_EXECUTED + "=1" 
					+ " where " + COLUMN_KARAOKE_ID+ "=" + karaokeId + " and " + COLUMN_TABLE_NUM + "=" + tableNum);
		} finally {
			if (db != null)
				db.close();
		}
		notifyChanged();		
	}

}
