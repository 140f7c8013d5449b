/*
 * Serializable result of a menu load: the parsed items in order and an optional error that stays
 * null unless a loader records one.
 */
package ru.velsarix.karaoke;

import java.io.Serializable;
import java.util.ArrayList;

public class BarMenuItemsListData implements Serializable {
    private Throwable ex=null;
    private ArrayList<BarMenuItem> items= new ArrayList<BarMenuItem>();

    public ArrayList<BarMenuItem> getItems() {
        return items;
    }

    public Throwable getError() {
        return ex;
    }

    public void setError(Throwable ex) {
        this.ex = ex;
    }
}
