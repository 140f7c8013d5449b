/*
 * Defines the contract for every navigation entry: an id, title and icon resources, an optional
 * fragment to show, an optional click Runnable, and an integer type code that callers can switch
 * on.
 */
package ru.velsarix.karaoke.navitems;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.velsarix.karaoke.PlaceholderFragment;

public abstract class NavItem {
    public static final int SIMPLE = 0;
    public static final int GROUP = 1;
    public static final int SOCIAL = 2;
    public static final int SIMPLE_UNCLICKABLE = 3;
    public static final int EMPTY_GROUP = 4;
    public static final int INVISIBLE = 5;
    public static final int HORIZONTAL = 6;
    public static final int CUSTOM = 7;

    public static int getTypesCount(){
        // Gives 8, which is correct only while the codes stay contiguous from 0 and CUSTOM is the
        // highest.
        return CUSTOM+1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface NavType {}

    public abstract String getId();

    public abstract int getTitle();

    public abstract int getImageId();

    public int getActionBarImageId(){
        // Defaults to the list icon; subclasses may override it.
        return getImageId();
    };

    public abstract PlaceholderFragment  createFragment();

    public abstract Runnable clickAction(Context context);

    public abstract @NavType int getItemType();
}
