/*
 * A WebView subclass with no behaviour of its own: its three constructors only pass their
 * arguments to WebView's, so layout inflation can create it with or without a style.
 */
package ru.velsarix.karaoke.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view of the reservation page (layout web_reservation).
 */
public class AppWebView extends WebView {

    public AppWebView(Context context) {
        super(context);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
