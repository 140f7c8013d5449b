/*
 * An IOException whose message joins a text and a URL with a colon, so ("Not found", "page") gives
 * "Not found: page".
 */
package ru.velsarix.karaoke.common;

import java.io.IOException;

public class ShowInBrowserException  extends IOException {
    private CharSequence message;
    private CharSequence url;

    public ShowInBrowserException(CharSequence message, CharSequence url){
        super(message.toString()+": "+url);

        this.message = message;
        this.url = url;
    }
}
