/*
 * Online request factory whose getClient returns null, so every inherited operation gets no
 * client.
 */
package ru.velsarix.karaoke.fragments.songs.factories;

import ru.selvavio.interfaces.OnlineBaseClient;

public class QuickBloxRequestsFactory extends OnlineRequestsFactory {
    public QuickBloxRequestsFactory(IRequestFactoryListener requestFactoryListener) {
        super(requestFactoryListener);
    }

    @Override
    public OnlineBaseClient getClient() {
        return null;
    }
}
