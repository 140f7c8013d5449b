/*
 * A scrollable tab strip for a ViewPager that draws each tab title as a single-line TextView and
 * widens the tabs so they fill the strip. setupWithViewPager records the widest title in
 * mMinTabsWidth. onMeasure later takes the larger of that width and an even share of the measured
 * width, and writes the result into TabLayout's private minimum tab width.
 */
package ru.velsarix.karaoke.common;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.R;

public class AppTabLayout extends TabLayout {

    /**
     * Widest measured tab title in pixels, padding included. It only ever grows, even across
     * repeated setupWithViewPager calls.
     */
    private int mMinTabsWidth = 0;

    public AppTabLayout(Context context) {
        super(context);
        setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    public AppTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    public AppTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);

        int padding_in_dp = 15;
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 15 dp to pixels, rounding to the nearest pixel: at density 2.0 this is 15*2+0.5
        // = 30.5, cast to 30 px.
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        for (int i =0; i< getTabCount(); i++) {

            final TextView textView = new TextView(getContext());

            textView.setText(getTabAt(i).getText());

            textView.setLines(1);
            textView.setSingleLine();

            textView.setTextAppearance(getContext(), R.style.pagertabstriptext);
            textView.setPadding(padding_in_px, 0, padding_in_px, 0);

            // The title is measured with the padding still on, so the recorded width includes 15
            // dp on each side. The padding is then removed for the view that is actually shown.
            textView.measure(0, 0);

            mMinTabsWidth = Math.max(textView.getMeasuredWidth(), mMinTabsWidth);

            textView.setPadding(0, 0, 0, 0);


            getTabAt(i).setCustomView(textView);

        }
    }

    /**
     * Measures the width a text needs at the tab text size, with 20 px of padding on each side and
     * no size limit.
     */
    private static int getWidth(Context context, String value) {
        TextView tp = new TextView(context);
        tp.setText(value);
        tp.setPadding(20, 0, 20, 0);
        tp.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getInstance().getResources().getDimensionPixelSize(R.dimen.PagerTabStripText_textSize));

        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tp.measure(measureSpecWidth, measureSpecHeight);

        return tp.getMeasuredWidth();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            if (getTabCount() != 0) {
                // TabLayout keeps its minimum tab width in a private field
                Field field = TabLayout.class.getDeclaredField("mTabMinWidth");
                field.setAccessible(true);

                int width = getMeasuredWidth();
                // An even share of the strip plus 5 px: for 1080 px and 4 tabs this is 270+5 =
                // 275. A recorded title width of 300 would be used instead.
                int mustMinWidth = (int) (((float) width) / getTabCount()) + 5;

                int newTabMinWidth = Math.max(mustMinWidth, mMinTabsWidth);
                field.set(this, newTabMinWidth);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
