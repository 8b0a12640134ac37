// Stand-in for the Dropbox Core SDK's exception type: raised by the local-folder DropboxAPI
// stand-in when a session is unlinked, a path is bad, or a file cannot be read or written.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
