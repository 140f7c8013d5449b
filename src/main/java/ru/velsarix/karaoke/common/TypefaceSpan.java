package ru.velsarix.karaoke.common;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * Styles a span of text with a typeface loaded from the assets (e.g. the action bar title).
 * Typefaces are cached, so each font file is read once.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

	private Typeface mTypeface;

	public TypefaceSpan(Context context, String typefaceName) {
		synchronized (sTypefaceCache) {
			mTypeface = sTypefaceCache.get(typefaceName);
			if (mTypeface == null) {
				mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
				sTypefaceCache.put(typefaceName, mTypeface);
			}
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		apply(p);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	private void apply(TextPaint p) {
		p.setTypeface(mTypeface);
		// forces the text to be re-measured with the new typeface
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
