package ru.velsarix.karaoke.common.indexablelistview;

import java.util.List;

public interface SideSelectorListener {

	/** Returns the section titles shown in the side selector.
	 * @return the list of section titles
	 */
	List<String> getSections();

	/**
	 * Maps a section index to a list row. Returning -1 leaves the list unmoved.
	 */
	public int getPositionForSection(int position);

}
