/*
 * Base for GROUP-type nav entries where subclasses supply only the title; the icon is 0, there is
 * no fragment and the click action does nothing.
 */
package ru.velsarix.karaoke.navitems;

import android.content.Context;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.PlaceholderFragment;

public abstract class GroupItem extends NavItem {
    @Override
    public String getId() {
        return "NavItemGroup_" + App.getInstance().getUniqueIntValue();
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
        // Returns a non-null no-op, so callers can run it without a null check.
        return new Runnable() {
            @Override
            public void run() {

            }
        };
    }

    @Override
    public int getItemType() {
        return GROUP;
    }
}
