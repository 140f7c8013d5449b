/*
 * Serializable holder for two string lists, folders and titles, plus one stored error; the getters
 * return the internal lists, so callers fill them in place.
 */
package ru.velsarix.karaoke.fragments;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoriesData implements Serializable {
	private Throwable ex=null;
	private ArrayList<String> folders=new ArrayList<String>();
	private ArrayList<String> titles=new ArrayList<String>();
	public ArrayList<String> getFolders() {
		return folders;
	}
	public ArrayList<String> getTitles() {
		return titles;
	}
	public Throwable getError() {
		return ex;
	}
	public void setError(Throwable ex) {
		this.ex = ex;
	}
}
