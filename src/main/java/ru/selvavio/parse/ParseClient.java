/*
 * Implements the song-request backend on Parse with two classes: Song rows keyed by table_num and
 * karaoke_id, and Table rows marking which table numbers are present. Every method uses
 * synchronous find, save and delete calls, so it blocks until the backend answers. Non-admin
 * clients see only their own table's pending songs, while admins see all. Table 0 is the admin
 * table. ping and changeTable keep the current table's Table row fresh, and getConnectedTablesList
 * counts a table as connected if its row changed within five minutes of the admin row.
 */
package ru.selvavio.parse;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.selvavio.interfaces.OnlineBaseClient;
import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.SongItem;

public class ParseClient extends OnlineBaseClient {
	public static final String COLUMN_KARAOKE_ID = "karaoke_id";
	public static final String COLUMN_AUTHOR = "author";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_EXECUTED = "executed";
	public static final String COLUMN_TABLE_NUM = "table_num";
	public static final String COLUMN_SORT_ORDER = "sort_order";
	public static final String SONGS_TABLE_NAME = "Song";




	public ParseClient(Boolean isAdmin, int currentTableNum) {
		super(isAdmin, currentTableNum);


	}

	/**
	 * Replaces stored songs with items. A non-admin first deletes only its own table's unexecuted
	 * songs, and an admin deletes every song. Each item is then saved as a new row, one at a time.
	 * A failure midway leaves the old rows deleted and only part of the list saved.
	 */
	@Override
	public void updateSongs(ArrayList<RequestSongItem> items) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(SONGS_TABLE_NAME);
		if (!m_IsAdmin) {
			query.whereEqualTo(COLUMN_TABLE_NUM, m_CurrentTableNum);
			query.whereNotEqualTo(COLUMN_EXECUTED, true);
		}

		List<ParseObject> parseObjects = query.find();
		for (ParseObject parseObject : parseObjects) {
			parseObject.delete();
		}
		for (RequestSongItem songItem : items) {
			ParseObject parseSongItem = new ParseObject(SONGS_TABLE_NAME);
			fillParseSongItem(parseSongItem, songItem);
			parseSongItem.put(COLUMN_TABLE_NUM, songItem.getTableNum());
			parseSongItem.put(COLUMN_COMMENT, songItem.getComment());
			parseSongItem.put(COLUMN_EXECUTED, songItem.isExecuted());
			parseSongItem.put(COLUMN_SORT_ORDER, songItem.getSortOrder());
			parseSongItem.save();
		}

	}

	/**
	 * Writes only the fields a plain SongItem has; callers add table, comment, executed flag and
	 * sort order themselves.
	 */
	private ParseObject fillParseSongItem(ParseObject parseSongItem,
			SongItem songItem) {
		parseSongItem.put(COLUMN_KARAOKE_ID, songItem.getSongId());
		parseSongItem.put(COLUMN_AUTHOR, songItem.getAuthor());
		parseSongItem.put(COLUMN_TITLE, songItem.getTitle());
		return parseSongItem;
	}

	/**
	 * Deletes every row matching both table and song id, so repeated requests of one song at a
	 * table all go; no match does nothing.
	 */
	@Override
	public void deleteSong(int tableNum, int songId) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(SONGS_TABLE_NAME);
		query.whereEqualTo(COLUMN_TABLE_NUM, tableNum);
		query.whereEqualTo(COLUMN_KARAOKE_ID, songId);
		List<ParseObject> parseObjects = query.find();
		for (ParseObject parseObject : parseObjects) {
			parseObject.delete();
		}

	}

	/**
	 * Counts unexecuted songs, for the current table or, for an admin, across all tables. Unlike
	 * getSongsList, admins also skip executed songs here.
	 */
	@Override
	public int getSongsCount() throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(SONGS_TABLE_NAME);
		if (!m_IsAdmin) {
			query.whereEqualTo(COLUMN_TABLE_NUM, m_CurrentTableNum);
		}
		query.whereNotEqualTo(COLUMN_EXECUTED, true);
		query.orderByAscending(COLUMN_SORT_ORDER);
		List<ParseObject> parseObjects = query.find();

		return parseObjects.size();
	}

	/**
	 * Admins get every row, executed ones included; non-admins get only their table's pending
	 * songs. Both are sorted by sort_order ascending.
	 */
	@Override
	public List<RequestSongItem> getSongsList() throws ParseException {
		List<RequestSongItem> data = new ArrayList<RequestSongItem>();
		ParseQuery<ParseObject> query = ParseQuery.getQuery(SONGS_TABLE_NAME);
		if (!m_IsAdmin) {
			query.whereEqualTo(COLUMN_TABLE_NUM, m_CurrentTableNum);
			query.whereNotEqualTo(COLUMN_EXECUTED, true);
		}
		query.orderByAscending(COLUMN_SORT_ORDER);
		List<ParseObject> parseObjects = query.find();
		for (ParseObject parseObject : parseObjects) {
			RequestSongItem item = new RequestSongItem();
			item.setAuthor(parseObject.getString(COLUMN_AUTHOR));
			item.setTitle(parseObject.getString(COLUMN_TITLE));
			item.setSongId(parseObject.getInt(COLUMN_KARAOKE_ID));
			item.setComment(parseObject.getString(COLUMN_COMMENT));
			item.setExecuted(parseObject.getBoolean(COLUMN_EXECUTED));
			item.setTableNum(parseObject.getInt(COLUMN_TABLE_NUM));
			item.setSortOrder(parseObject.getInt(COLUMN_SORT_ORDER));
			data.add(item);
		}
		return data;
	}

	/**
	 * Removes executed songs of every table, whatever the admin flag.
	 */
	@Override
	public void deleteExecutedSongs() throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(SONGS_TABLE_NAME);
		query.whereEqualTo(COLUMN_EXECUTED, true);
		List<ParseObject> parseObjects = query.find();
		for (ParseObject parseObject : parseObjects) {
			parseObject.delete();
		}
	}
    /**
     * Removes every Song row, whatever the table or admin flag.
     */
    @Override
    public void clearAllRequests() throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(SONGS_TABLE_NAME);
        List<ParseObject> parseObjects = query.find();
        for (ParseObject parseObject : parseObjects) {
            parseObject.delete();
        }
    }
	@Override
	public void addSongToTable(int tableNum, SongItem songItem, String comment)
			throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(SONGS_TABLE_NAME);
		query.whereEqualTo(COLUMN_TABLE_NUM, tableNum);
		List<ParseObject> parseObjects = query.find();

		ParseObject parseSongItem = new ParseObject(SONGS_TABLE_NAME);
		fillParseSongItem(parseSongItem, songItem);
		parseSongItem.put(COLUMN_TABLE_NUM, tableNum);
		parseSongItem.put(COLUMN_COMMENT, comment);
		parseSongItem.put(COLUMN_EXECUTED, false);
		// The sort order is 1000 plus the count of rows already at this table, executed ones
		// included. With no rows removed, the first three songs added this way get 1000, 1001 and
		// 1002, and a fourth gets 1003, so it sorts last.
		parseSongItem.put(COLUMN_SORT_ORDER, parseObjects.size() + 1000);
		parseSongItem.save();

	}

	/**
	 * A non-admin deletes all songs of its current table, executed or not, before switching; an
	 * admin switches without deleting anything.
	 */
	@Override
	public void changeTableAndDeleteAll(int newTableNum) throws Exception {
		// удаляем песни текущего столика
		if (!m_IsAdmin) {
			ParseQuery<ParseObject> query = ParseQuery
					.getQuery(SONGS_TABLE_NAME);
			query.whereEqualTo(COLUMN_TABLE_NUM, m_CurrentTableNum);
			List<ParseObject> parseObjects = query.find();
			for (ParseObject parseObject : parseObjects) {
				parseObject.delete();
			}
		}
		changeTable(newTableNum);

	}

    /**
     * Table 0 is the admin row that getConnectedTablesList uses as its time reference.
     */
    @Override
    public void setAdminTable() throws Exception{
        changeTable(0);
    }

	@Override
	public void changeTableAndMoveSongs(int newTableNum) throws Exception {
		// Removes the old table's presence row; the next ping writes a row for the new number.
		deleteTable(m_CurrentTableNum);
		if (!m_IsAdmin) {
			// переносим песни на другой столик
				ParseQuery<ParseObject> query = ParseQuery
						.getQuery(SONGS_TABLE_NAME);
				// Queries by the old number, which is why m_CurrentTableNum changes only after the
				// songs are retagged and saved one by one.
				query.whereEqualTo(COLUMN_TABLE_NUM, m_CurrentTableNum);
				List<ParseObject> parseObjects = query.find();
				for (ParseObject parseObject : parseObjects) {
					parseObject.put(COLUMN_TABLE_NUM, newTableNum);
					parseObject.save();
				}

		}
		m_CurrentTableNum = newTableNum;

	}

	/**
	 * Removes the presence rows in the Table class for that number, not its songs.
	 */
	@Override
	public void deleteTable(int tableNum) throws Exception {
		ParseQuery<ParseObject> query = ParseQuery
				.getQuery("Table");
		query.whereEqualTo(COLUMN_TABLE_NUM, tableNum);
		List<ParseObject> parseObjects = query.find();
		for (ParseObject parseObject : parseObjects) {
			parseObject.delete();
		}

	}

	@Override
	public void changeTable(int newTableNum) throws Exception{
		
		// The old presence row is deleted and the new one saved before m_CurrentTableNum changes,
		// so later pings refresh the new table.
		deleteTable(m_CurrentTableNum);
		// активируем новый стол
		ParseObject songItem = new ParseObject("Table");
		songItem.put(COLUMN_TABLE_NUM, newTableNum);
		songItem.save();
		m_CurrentTableNum = newTableNum;
		
	}


	@Override
	public Set<Integer> getConnectedTablesList() throws Exception {
		ParseQuery<ParseObject> query = ParseQuery
				.getQuery("Table");
		query.whereEqualTo(COLUMN_TABLE_NUM, 0);
		List<ParseObject> parseObjects = query.find();
		// Requires a Table row with table_num 0, as setAdminTable writes; it is saved again before
		// its updatedAt sets the reference time.
		ParseObject adminTableObject = parseObjects.get(0);
		adminTableObject.save();
		
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(adminTableObject.getUpdatedAt());
		// The cutoff is five minutes before the admin row's time: with the admin row at 20:10, a
		// table row updated at 20:06 counts as connected and one at 20:04 does not.
		cal.add(Calendar.MINUTE, -5);
		Date minDate = cal.getTime();
		
		query = ParseQuery.getQuery("Table");
		// Only positive numbers are checked, so the admin table is excluded; the HashSet collapses
		// duplicate rows for one number.
		query.whereGreaterThan(COLUMN_TABLE_NUM, 0);
		List<ParseObject> tableObjects = query.find();
		Set<Integer> res = new HashSet<Integer>();
		for (ParseObject tableObject : tableObjects) {
			if (tableObject.getUpdatedAt().after(minDate)){
				res.add(tableObject.getInt(COLUMN_TABLE_NUM));
			}
		}
		return res;
	}

	@Override
	public void ping() throws ParseException {
		// Heartbeat for table 0 and up: deleting and re-creating the row gives it a fresh
		// updatedAt; negative numbers are skipped.
		if (m_CurrentTableNum >= 0) {
			// деактивируем текущий столик
			ParseQuery<ParseObject> query = ParseQuery
					.getQuery("Table");
			query.whereEqualTo(COLUMN_TABLE_NUM, m_CurrentTableNum);
			List<ParseObject> parseObjects = query.find();
			for (ParseObject parseObject : parseObjects) {
				parseObject.delete();
			}

			ParseObject songItem = new ParseObject("Table");
			songItem.put(COLUMN_TABLE_NUM, m_CurrentTableNum);
			songItem.save();
		}

	}

	@Override
	public void setSongExecuted(int tableNum, int songId) throws Exception {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(SONGS_TABLE_NAME);
		query.whereEqualTo(COLUMN_TABLE_NUM, tableNum);
		query.whereEqualTo(COLUMN_KARAOKE_ID, songId);
		List<ParseObject> parseObjects = query.find();
		// Only the first matching row is marked executed; other duplicates of that song at the
		// table stay pending, and no match does nothing.
		if (parseObjects.size() > 0) {
			parseObjects.get(0).put(COLUMN_EXECUTED, true);
			parseObjects.get(0).save();
		}

	}

	@Override
	public void deleteSong(int songId) throws Exception {
		// Uses the client's current table.
		deleteSong(m_CurrentTableNum, songId);

	}

}
