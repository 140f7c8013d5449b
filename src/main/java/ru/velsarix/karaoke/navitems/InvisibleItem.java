/*
 * A SimpleItem variant reported as the INVISIBLE nav type.
 */
package ru.velsarix.karaoke.navitems;

public abstract class InvisibleItem extends SimpleItem {
    @Override
    public int getItemType() {
        return INVISIBLE;
    }

}
