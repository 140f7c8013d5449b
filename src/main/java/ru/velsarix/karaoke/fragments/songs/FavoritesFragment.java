/*
 * Favourites list that limits the SongsListFragment query to rows with favorite=1 and, when search
 * text is set, also matches it with LIKE against searchtext or karaoke_id.
 */
package ru.velsarix.karaoke.fragments.songs;

import android.text.TextUtils;

public class FavoritesFragment extends SongsListFragment
{
	@Override public String getUniqueName()
	{
		return "FavoritesFragment";
	}

	@Override
	protected String getFilter()
	{
		return "favorite=1";
	}

	@Override
	protected String[] getSelectionArgs()
	{
		String[] args = null;
		// The arguments must follow the placeholder order in getSelection(): "1" for favorite,
		// then the pattern twice. For example, "Abc" gives "%abc%".
		if (!TextUtils.isEmpty(m_SearchText))
		{
			String search = "%" + m_SearchText.toLowerCase() + "%";
			args = new String[] { "1", search, search };
		} else
		{
			args = new String[] { "1" };
		}
		return args;
	}

	@Override
	protected String getSelection()
	{
		// Условие выборки
		String selection = "favorite=?";
		if (!TextUtils.isEmpty(m_SearchText))
			selection += " and (searchtext like ? or karaoke_id like ?)";

		return selection;
	}
}
