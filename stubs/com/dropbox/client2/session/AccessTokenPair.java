// Stand-in for the Dropbox Core SDK OAuth1 access token pair: just holds the key and secret.
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
