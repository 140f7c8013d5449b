package ru.selvavio.interfaces;

/**
 * A requested song: the song of the catalogue with the table that ordered it, the comment,
 * whether it was sung and its place in the queue.
 */
public class RequestSongItem extends SongItem {

	private static final long serialVersionUID = 1L;

	private String comment;
	private Boolean executed = false;
	private int tableNum;
	private int sortOrder;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Boolean isExecuted() {
		return executed;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public int getTableNum() {
		return tableNum;
	}

	public void setTableNum(int tableNum) {
		this.tableNum = tableNum;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
}
