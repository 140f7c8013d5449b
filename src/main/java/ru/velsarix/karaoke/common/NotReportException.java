/*
 * An IOException that carries only a message.
 */
package ru.velsarix.karaoke.common;

import java.io.IOException;

public class NotReportException extends IOException {

    public NotReportException(String message) {
        super(message);
    }
}
