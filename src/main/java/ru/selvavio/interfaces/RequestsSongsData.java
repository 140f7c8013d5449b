/*
 * Bundles a live, mutable list of song requests with an optional error, so one object can carry
 * either results or a failure.
 */
package ru.selvavio.interfaces;

import java.util.ArrayList;

public class RequestsSongsData
{
    private ArrayList<RequestSongItem> items = new ArrayList<RequestSongItem>();
    private Throwable ex = null;

    public ArrayList<RequestSongItem> getItems(){
        return items;
    }

    public Throwable getError(){
        return ex;
    }
    public void setError(Throwable ex){
        this.ex = ex;
    }
}
