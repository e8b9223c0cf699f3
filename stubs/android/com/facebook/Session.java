/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (Session, Session.StatusCallback,
 * Session.OpenRequest). The real SDK logs in through Facebook's login screen and servers, which
 * cannot be had here. Opening a stand-in session for reading logs in at once as the stand-in
 * Facebook account: the callbacks hear OPENING (token "") and then OPENED with the access token
 * "standin-facebook:<email>", which the local backend accepts at Facebook sign-in. The account's
 * e-mail is standInEmail (a test may set another one).
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static final String TAG = Session.class.getSimpleName();

    /** Prefix of the stand-in's access tokens; the e-mail of the account follows it. */
    private static final String STANDIN_TOKEN_PREFIX = "standin-facebook:";

    /** E-mail of the Facebook account the stand-in logs in as. */
    public static String standInEmail = "facebook.user@example.com";

    private static final String SAVED_STATE_KEY = "com.facebook.sdk.Session.saveSessionKey";
    private static final String SAVED_TOKEN_KEY = "com.facebook.sdk.Session.saveTokenKey";

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken = "";

    public Session(Context currentContext) {
    }

    public static final Session getActiveSession() {
        return activeSession;
    }

    public static final void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (!allowLoginUI && !SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
            return null;
        }
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static final Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
            StatusCallback callback, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(SAVED_STATE_KEY)) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(bundle.getString(SAVED_STATE_KEY));
        session.accessToken = bundle.getString(SAVED_TOKEN_KEY, "");
        if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static final void saveSession(Session session, Bundle bundle) {
        if (bundle != null && session != null) {
            bundle.putString(SAVED_STATE_KEY, session.state.name());
            bundle.putString(SAVED_TOKEN_KEY, session.accessToken);
        }
    }

    /**
     * Logs in as the stand-in account. The permissions asked for are all granted.
     */
    public final void openForRead(OpenRequest openRequest) {
        if (openRequest != null && openRequest.callback != null) {
            addCallback(openRequest.callback);
        }
        if (!SessionState.CREATED_TOKEN_LOADED.equals(state)) {
            changeState(SessionState.OPENING, "");
            changeState(SessionState.OPENED, STANDIN_TOKEN_PREFIX + standInEmail);
        } else {
            changeState(SessionState.OPENED, accessToken);
        }
    }

    public final void closeAndClearTokenInformation() {
        changeState(SessionState.CLOSED, "");
    }

    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        // The stand-in starts no login screen, so no result is ever its own.
        return false;
    }

    public final SessionState getState() {
        return state;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public final void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    private void changeState(SessionState newState, String token) {
        state = newState;
        accessToken = token;
        Log.d(TAG, "session state " + newState);
        List<StatusCallback> listeners;
        synchronized (callbacks) {
            listeners = new ArrayList<StatusCallback>(callbacks);
        }
        for (StatusCallback callback : listeners) {
            callback.call(this, newState, null);
        }
    }

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {

        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }
}
