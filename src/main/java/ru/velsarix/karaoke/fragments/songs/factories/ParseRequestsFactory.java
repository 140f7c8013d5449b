/*
 * Online request factory backed by ParseClient. getClient builds a new client on each call from
 * the current admin flag and stored table number, so a table switch applies from the next
 * operation.
 */
package ru.velsarix.karaoke.fragments.songs.factories;

import ru.velsarix.karaoke.AppPreferences;
import ru.selvavio.interfaces.OnlineBaseClient;
import ru.selvavio.parse.ParseClient;

public class ParseRequestsFactory extends OnlineRequestsFactory {
    public ParseRequestsFactory(IRequestFactoryListener requestFactoryListener) {
        super(requestFactoryListener);
    }

    @Override
    public OnlineBaseClient getClient() {
        return new ParseClient(AppPreferences.Requests.isAdmin(), AppPreferences.Requests.getTableNumInt());
    }
}
