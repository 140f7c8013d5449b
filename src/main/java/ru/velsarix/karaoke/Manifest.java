package ru.velsarix.karaoke;

/**
 * Permission names as string constants. Only the messaging permission is declared.
 */
public final class Manifest {

    /**
     * Permission necessary to receive messages from Cloud Messaging.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.operaplustambov.permission.C2D_MESSAGE";
    }
}
