// Stand-in for the Dropbox Android auth session: the sign-in completes at once without
// starting any activity, and finishAuthentication makes a random OAuth2 token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession extends Session {
    private final AppKeyPair appKeyPair;
    private AccessTokenPair accessTokenPair;
    private String oauth2AccessToken;
    private boolean authPending;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessTokenPair = accessTokenPair;
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
        this.appKeyPair = appKeyPair;
        this.oauth2AccessToken = oauth2AccessToken;
    }

    /** Starts the sign-in; in this stand-in it succeeds at once. */
    public void startOAuth2Authentication(Context context) {
        authPending = true;
    }

    /** True after a sign-in was started and before it is finished. */
    public boolean authenticationSuccessful() {
        return authPending;
    }

    /** Makes and holds a new OAuth2 token and returns it. */
    public String finishAuthentication() {
        if (!authPending) {
            throw new IllegalStateException("No authentication was started");
        }
        authPending = false;
        oauth2AccessToken = UUID.randomUUID().toString();
        return oauth2AccessToken;
    }

    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return oauth2AccessToken != null || accessTokenPair != null;
    }

    @Override
    public void unlink() {
        oauth2AccessToken = null;
        accessTokenPair = null;
    }
}
