/*
 * Base for CUSTOM-type nav items, each naming its own resource id.
 */
package ru.velsarix.karaoke.navitems;

public abstract class CustomItem extends NavItem {

    @Override
    public int getItemType() {
        return CUSTOM;
    }

    public abstract int getResId();
}
