// Stand-in for the com.ivory utility library: service errors.
package com.ivory;

public class Exceptions {
    public static class ServiceException extends RuntimeException {
        public ServiceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The server answered with a non-zero status code. */
    public static class ResponseStatusException extends ServiceException {
        public final int status;

        public ResponseStatusException(int status) {
            super("response status " + status, null);
            this.status = status;
        }
    }
}
