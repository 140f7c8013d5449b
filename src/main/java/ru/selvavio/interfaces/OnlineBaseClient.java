/*
 * Defines the contract for a backend that stores karaoke song requests by table number. A client
 * holds an admin flag and the table it currently occupies. Subclasses implement listing, counting,
 * adding, deleting and marking songs, plus registering and switching tables. Every operation may
 * throw, so callers must handle backend failures.
 */
package ru.selvavio.interfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class OnlineBaseClient {

	/**
	 * Boxed flag returned as is by isAdmin; subclasses that test it with ! unbox it, so it has to
	 * be non-null by then.
	 */
	protected Boolean m_IsAdmin;
	/**
	 * The table this client acts for; subclasses update it when switching tables.
	 */
	protected int m_CurrentTableNum;

	public Boolean isAdmin(){
		return m_IsAdmin;
	}
	
	public OnlineBaseClient(Boolean isAdmin, int currentTableNum){
		m_IsAdmin = isAdmin;
		m_CurrentTableNum = currentTableNum;

	}
	public abstract void updateSongs(ArrayList<RequestSongItem> items)
			throws Exception;

	public abstract void deleteSong(int tableNum, int songId) throws Exception;

	public abstract void deleteSong(int songId) throws Exception;

	public abstract int getSongsCount() throws Exception;

	public abstract List<RequestSongItem> getSongsList() throws Exception;

	public abstract void setSongExecuted(int tableNum, int songId)
			throws Exception;

	public abstract void deleteExecutedSongs() throws Exception;

    public abstract void clearAllRequests() throws Exception;
	
	public abstract void addSongToTable(int tableNum, SongItem songItem,
			String comment) throws Exception;

	public abstract void deleteTable(int tableNum) throws Exception;

    public abstract void setAdminTable() throws Exception;

	public abstract void changeTable(int newTableNum) throws Exception;

	public abstract void changeTableAndMoveSongs(int newTableNum)
			throws Exception;

	public abstract void changeTableAndDeleteAll(int newTableNum)
			throws Exception;

	public abstract Set<Integer> getConnectedTablesList() throws Exception;

	public abstract void ping() throws Exception;
	

}
