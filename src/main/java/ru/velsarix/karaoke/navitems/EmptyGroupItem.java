/*
 * A fixed nav entry of type EMPTY_GROUP with no icon and no fragment, and a click action that does
 * nothing; its title is the empty string resource.
 */
package ru.velsarix.karaoke.navitems;

import android.content.Context;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;

public class EmptyGroupItem extends NavItem {
    @Override
    public String getId() {
        // Rebuilt from App.getUniqueIntValue() on every call rather than kept in a field.
        return "NavItemGroup_" + App.getInstance().getUniqueIntValue();
    }

    @Override
    public int getTitle() {
        return R.string.empty;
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
        return EMPTY_GROUP;
    }
}
