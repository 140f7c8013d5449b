/*
 * Request factory whose overrides all do nothing: the count listener is never called, and pings,
 * song changes and table changes have no effect. The connected-tables query returns null.
 */
package ru.velsarix.karaoke.fragments.songs.factories;

import com.parse.ParseException;

import java.util.Set;

import ru.selvavio.interfaces.SongItem;

public class PhpRequestsFactory extends RequestsFactory {

    public PhpRequestsFactory(IRequestFactoryListener requestFactoryListener) {
        super(requestFactoryListener);
    }

    @Override
    public void getSongsCount(OnSoundsCountResultListener onResult) {


    }

    @Override
    public void pingAsync() {

    }

    @Override
    protected Set<Integer> getConnectedTablesList() throws ParseException {
        // Returns null, not an empty set.
        return null;
    }

    @Override
    protected void addSongToTable(int tableNum, SongItem songItem, final String comment) {

    }

    @Override
    protected void changeTableAndDeleteAll(int tableNum){

    }

    @Override
    protected void setAdminTable(){

    }

    @Override
    protected void changeTableAndMoveSongs(int tableNum){

    }

    @Override
    protected void changeTableAndLeaveSongs(int tableNum){

    }

    @Override
    protected void changeTableWhithoutSongs(int tableNum, Runnable callback){

    }

    @Override
    protected void setSongExecuted(int tableNum, int songId) {

    }

    @Override
    protected void deleteSong(int tableNum, int songId) {

    }

    @Override
    protected void deleteSong(int songId) {

    }
}
