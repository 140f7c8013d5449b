/*
 * Base for plain entries; it reports the SIMPLE type code unless overridden.
 */
package ru.velsarix.karaoke.navitems;

public abstract class SimpleItem extends  NavItem{
    @Override
    public int getItemType() {
        return SIMPLE;
    }
}
