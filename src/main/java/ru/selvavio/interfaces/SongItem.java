/*
 * Plain serializable holder of one catalogue song, read and written only through its getters and
 * setters. RequestSongItem extends it with the queue fields, and ObjectUtils accepts both classes
 * when it reads a NearbyData message back.
 */
package ru.selvavio.interfaces;

import java.io.Serializable;

/**
 * A song of the catalogue: its karaoke id, author, title, type and flags.
 */
public class SongItem implements Serializable {

	/**
	 * Kept fixed so an instance written on one device reads back on another; a differing value on
	 * one side makes readObject throw an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private int songId;
	private String author;
	private String title;
	private String type;
	private boolean backVocal;
	private boolean isFavorite;

	public int getSongId() {
		return songId;
	}

	public void setSongId(int songId) {
		this.songId = songId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isBackVocal() {
		return backVocal;
	}

	public void setBackVocal(boolean backVocal) {
		this.backVocal = backVocal;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
}
