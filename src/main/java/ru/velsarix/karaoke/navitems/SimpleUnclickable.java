/*
 * A SimpleItem that reports SIMPLE_UNCLICKABLE instead of SIMPLE.
 */
package ru.velsarix.karaoke.navitems;

public abstract class SimpleUnclickable extends SimpleItem {
    @Override
    public int getItemType() {
        return SIMPLE_UNCLICKABLE;
    }

}
