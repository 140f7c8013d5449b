/*
 * Runs raw and parameterized queries and one update against the karaoke_tracks table, and opens a
 * database itself only in setIsFavorite. getRequestsCursor joins the tracks with the requests
 * table and narrows the result by search text and an extra SQL condition.
 */
package ru.velsarix.karaoke.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class KaraokeTracksTable {

    // Database table
    public static final String TABLE_NAME = "karaoke_tracks";
    public static final String COLUMN_ID  = "karaoke_id";    //ид
    public static final String COLUMN_NAME  = "title";    //название
    public static final String COLUMN_AUTHOR  = "author";              //автор
    public static final String COLUMN_IS_FAVORITE  = "favorite";    //признак избранное
    public static final String COLUMN_TYPE  = "type";    //тип
    public static final String COLUMN_SEARCH_TEXT  = "searchtext";      //текст для поиска
    public static final String COLUMN_BACK_VOCAL  = "back_vocal";  //признак наличия бэк вокала


    public Cursor getRequestsCursor(SQLiteDatabase db, String OrderBy, String SearchText, String Filter) {
        // Starts with an always-true condition so each optional clause can simply begin with
        // "and".
        String where = " WHERE 1=1 ";

        if(!TextUtils.isEmpty(SearchText))
         where+=" and (searchtext like '%" + escapeParam(SearchText.toLowerCase())+"%'"+" or karaoke_id like '%" + escapeParam(SearchText.toLowerCase())+"%'  ) ";

        if(!TextUtils.isEmpty(Filter))
           where+=" and " + Filter;

        // OrderBy must be a non-empty SQL ordering, since "order by" is always appended.
        String query = "select t.*, r.table_num,  r.executed,  r.sort_order from karaoke_tracks t  inner join requests r on r.karaoke_id=t.karaoke_id" + where + " order by " + OrderBy;

        return db.rawQuery(query,null);
    }

    public Cursor getSongCursor(SQLiteDatabase db, String karaoke_id) {
        String whereClause = KaraokeTracksTable.COLUMN_ID+"=?";
        // Specify the arguments in placeholder order.
        String[] whereArgs = { karaoke_id };

        return db.query(KaraokeTracksTable.TABLE_NAME, null, whereClause, whereArgs, null, null, null);
    }

    public Cursor getSongs(SQLiteDatabase db, String sqlCause) {
        // sqlCause is inserted as given and must be a parenthesized list, for example ('12','15').
        String query = String.format("select * from %s where %s in %s", KaraokeTracksTable.TABLE_NAME,KaraokeTracksTable.COLUMN_ID,sqlCause);
        return db.rawQuery(query,null);
    }

    private String escapeParam(String SearchText) {
        return SearchText.replace("'","''");
    }

    public void setIsFavorite(String _id, boolean isFavorite) {
        // Uses its own helper from DataBaseHelper and closes it in finally, so the write does not
        // rely on any helper opened elsewhere.
        SQLiteOpenHelper mDbHelper = DataBaseHelper.getInstance();
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(KaraokeTracksTable.COLUMN_IS_FAVORITE, isFavorite);
            assert db != null;
            db.update(KaraokeTracksTable.TABLE_NAME, cv, KaraokeTracksTable.COLUMN_ID+"=?", new String[] {_id});
        } finally {
            mDbHelper.close();
        }

    }
}
