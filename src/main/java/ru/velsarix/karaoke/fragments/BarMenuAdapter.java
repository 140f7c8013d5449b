/*
 * Passes its context and list of BarMenuItem objects straight to BarMenuAdapterBase, adding no
 * behaviour of its own.
 */
package ru.velsarix.karaoke.fragments;

import android.content.Context;

import java.util.ArrayList;

import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.fragments.gallery.menu.BarMenuAdapterBase;

public class BarMenuAdapter extends BarMenuAdapterBase {
	public BarMenuAdapter(Context context, ArrayList<? extends BarMenuItem> data) {
		super( context, data );
	}

}
