/*
 * Loads the section titles and their start positions for one field and sort order from the
 * "sections" table, for an index scroller. FillSections must run first: it fills the
 * index-to-title map and the title list, and getSections and getPositionForSection read them. Any
 * error while loading is swallowed, leaving the lists empty or partly filled.
 */
package ru.velsarix.karaoke.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SectionsTable {
	public static final String TABLE_NAME = "sections";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_INDEX = "index";
	public static final String COLUMN_FIELD = "field";
	public static final String COLUMN_ORDER = "order";

	/**
	 * Section start index to title, kept sorted by index.
	 */
	protected SortedMap<Integer, String> mSections = new TreeMap<Integer, String>();
	/**
	 * Built lazily from the keys of mSections; cleared by each FillSections so it is rebuilt after
	 * a reload.
	 */
	ArrayList<Integer> mSectionList = new ArrayList<Integer>();
	ArrayList<String> mSectionTitles = new ArrayList<String>();

	/**
	 * Rows come ordered by their index column, so titles and map keys share one order.
	 */
	public void FillSections(final String field, final String order) {
		mSections.clear();
		mSectionTitles.clear();
		mSectionList.clear();
		Cursor c = null;
		try {
			SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			// "index" and "order" are SQL keywords, so column names are quoted
			String[] columns = { "\"" + COLUMN_TITLE + "\"", "\"" + COLUMN_INDEX + "\"" };
			String[] selectionArgs = { field, order };
			String selection = "\"" + COLUMN_FIELD + "\" =? and \"" + COLUMN_ORDER + "\" =?";
			c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, "\"" + COLUMN_INDEX + "\"");
			while (c.moveToNext()) {
				String title = c.getString(c.getColumnIndex(COLUMN_TITLE));
				mSections.put(c.getInt(c.getColumnIndex(COLUMN_INDEX)), title);
				mSectionTitles.add(title);
			}

		}
		catch (Throwable e)
		{
			return;
		}
		finally
		{
			if (c != null) c.close();
		}
	}

	public List<String> getSections() {
		return mSectionTitles;
	}

	/**
	 * Example: rows with index 0 "A" and 14 "B" give 14 for section 1 and 0 for section 5, since
	 * an index past the end falls back to the start.
	 */
	public int getPositionForSection(int sectionIndex) {

		if (mSectionList.size() == 0) {
			for (int i : mSections.keySet()) {
				mSectionList.add(i);
			}
		}
		return sectionIndex < mSectionList.size() ? mSectionList.get(sectionIndex) : 0;

	}

}
