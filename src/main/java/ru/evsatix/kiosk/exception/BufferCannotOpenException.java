/*
 * IOException raised when a buffer cannot open; resId becomes the message.
 */
package ru.evsatix.kiosk.exception;

import java.io.IOException;

public class BufferCannotOpenException extends IOException {
    public BufferCannotOpenException(String resId) {
        super(resId);
    }
}
