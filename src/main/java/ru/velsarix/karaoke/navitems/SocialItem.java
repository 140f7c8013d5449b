/*
 * Base for SOCIAL-type entries whose subclasses supply six URL strings, one per getter, rather
 * than a title or icon. The title and icon are 0, there is no fragment, and the click action does
 * nothing.
 */
package ru.velsarix.karaoke.navitems;

import android.content.Context;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.PlaceholderFragment;

public abstract class SocialItem extends NavItem {
    @Override
    public String getId() {
        // Recomputed on every call, so it is not tied to a stored value.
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
        return SOCIAL;
    }

    public abstract String getVkUrl();
    public abstract String getFlampUrl();
    public abstract String getSiteUrl();
    public abstract String getFacebookUrl();
    public abstract String getInstagrammUrl();
    public abstract String getOdnoklassnikiUrl();
}
