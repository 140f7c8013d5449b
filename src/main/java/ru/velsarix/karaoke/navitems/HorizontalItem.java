/*
 * Base for HORIZONTAL-type entries that hold a list of child nav items, returned by getItems,
 * instead of content of their own; the title and icon are 0, there is no fragment, and clicking
 * the container itself does nothing.
 */
package ru.velsarix.karaoke.navitems;

import android.content.Context;

import java.util.List;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.PlaceholderFragment;

public abstract class HorizontalItem extends NavItem {

    @Override
    public String getId() {
        // Rebuilt on each call rather than stored.
        return "NavItemGroup_" + App.getInstance().getUniqueIntValue();
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    public int getImageId() {
        return 0;
    }

    @Override
    public PlaceholderFragment createFragment() {
        return null;
    }

    @Override
    public Runnable clickAction(Context context) {
        return new Runnable() {
            @Override
            public void run() {

            }
        };
    }

    @Override
    public int getItemType() {
        return HORIZONTAL;
    }

    public abstract List<NavItem> getItems();
}
