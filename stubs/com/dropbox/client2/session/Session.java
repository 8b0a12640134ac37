// Stand-in for the Dropbox Core SDK session base: a session is linked while it holds a token.
package com.dropbox.client2.session;

public abstract class Session {
    /** True while the session holds an access token. */
    public abstract boolean isLinked();

    /** Drops any access token the session holds. */
    public abstract void unlink();
}
