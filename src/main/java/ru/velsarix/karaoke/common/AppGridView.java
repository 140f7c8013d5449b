/*
 * A GridView subclass with no behaviour of its own: its three constructors only pass their
 * arguments to GridView's, so layout inflation can create it with or without a style.
 */
package ru.velsarix.karaoke.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The app's grid of gallery images (layout fragment_menu).
 */
public class AppGridView extends GridView {

    public AppGridView(Context context) {
        super(context);
    }

    public AppGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
