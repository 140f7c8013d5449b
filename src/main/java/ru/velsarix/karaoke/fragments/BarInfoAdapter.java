/*
 * Passes its context and list of BarMenuItem objects straight to BarInfoAdapterBase, adding no
 * behaviour of its own.
 */
package ru.velsarix.karaoke.fragments;

import android.content.Context;

import java.util.ArrayList;

import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.fragments.gallery.info.BarInfoAdapterBase;

public class BarInfoAdapter extends BarInfoAdapterBase {

	public BarInfoAdapter(Context context, ArrayList<? extends BarMenuItem> data) {
		super(context, data);
	}

}
