/*
 * Gives the online song list a Parse client built from the stored admin flag and table number,
 * with a new client on each call.
 */
package ru.velsarix.karaoke.fragments.songs.online;

import ru.velsarix.karaoke.AppPreferences;
import ru.selvavio.interfaces.OnlineBaseClient;
import ru.selvavio.parse.ParseClient;

public class ParseRequestsSongsListFragment extends OnlineSongsListBaseFragment {



    @Override
    public OnlineBaseClient getClient() {
        return new ParseClient(AppPreferences.Requests.isAdmin(), AppPreferences.Requests.getTableNumInt());
    }
}
