/*
 * Gives the online song list a PhpClient built from the stored admin flag and table number, made
 * fresh on each call.
 */
package ru.velsarix.karaoke.fragments.songs.online;

import ru.velsarix.karaoke.AppPreferences;
import ru.selvavio.interfaces.OnlineBaseClient;

public class PhpSongsListFragment extends OnlineSongsListBaseFragment {

    @Override
    public OnlineBaseClient getClient() {
        return new PhpClient(AppPreferences.Requests.isAdmin(), AppPreferences.Requests.getTableNumInt());
    }
}
