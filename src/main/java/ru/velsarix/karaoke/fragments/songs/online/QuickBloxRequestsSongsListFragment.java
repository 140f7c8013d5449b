/*
 * Online song-list fragment whose getClient returns null rather than building a client.
 */
package ru.velsarix.karaoke.fragments.songs.online;

import ru.selvavio.interfaces.OnlineBaseClient;

public class QuickBloxRequestsSongsListFragment extends OnlineSongsListBaseFragment{

    @Override
    public OnlineBaseClient getClient() {
        // TODO не реализовано!
        return null;
    }
}
