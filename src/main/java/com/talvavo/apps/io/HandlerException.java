package com.talvavo.apps.io;

import java.io.IOException;

/**
 * Thrown when a server response cannot be handled.
 */
public class HandlerException extends IOException {

    public HandlerException(String message) {
        super(message);
    }

    /**
     * The server refused the credentials sent with the request (HTTP 401).
     */
    public static class UnauthorizedException extends HandlerException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }
}
