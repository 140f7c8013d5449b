/*
 * Loads a font file from the app assets by path and applies it as the typeface of the given
 * button.
 */
package ru.velsarix.karaoke.common;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;

public class ViewUtils {
	public static void setFont(Context context, Button v, String assetsFontName) {
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				assetsFontName);
		v.setTypeface(font);
	}
}
