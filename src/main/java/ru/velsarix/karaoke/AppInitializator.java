/*
 * Runs the one-time database setup through DataBaseHelper and passes its IOException to the
 * caller.
 */
package ru.velsarix.karaoke;

import java.io.IOException;

import ru.velsarix.karaoke.db.DataBaseHelper;

public class AppInitializator {
    public void initialize() throws IOException {
        DataBaseHelper.initilize();
    }
}
