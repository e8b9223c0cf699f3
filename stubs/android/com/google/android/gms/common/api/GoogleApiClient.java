/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services (8.x API),
 * with its Builder and callbacks. The stand-in's services are in the app's own process, so a
 * client connects at once (its ConnectionCallbacks hear onConnected) and never fails. A client
 * with enableAutoManage is connected when it is built.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public interface ConnectionCallbacks {

        public void onConnected(Bundle connectionHint);

        public void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        public void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private boolean autoManage;

        public Builder(Context context) {
        }

        /**
         * This stub ignores the API; the real builder records it, and its build() throws when none
         * was added.
         */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // A stand-in connection never fails.
            return this;
        }

        /**
         * This stub ignores both arguments and connects once at build(); the real client connects
         * and disconnects with the activity's start and stop.
         */
        public Builder enableAutoManage(FragmentActivity fragmentActivity,
                OnConnectionFailedListener unresolvedConnectionFailedListener) {
            autoManage = true;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new LocalClient(connectionCallbacks);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }

    private static final class LocalClient extends GoogleApiClient {

        private final List<ConnectionCallbacks> connectionCallbacks;
        private boolean connected;

        LocalClient(List<ConnectionCallbacks> connectionCallbacks) {
            this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
        }

        @Override
        public void connect() {
            if (connected) {
                return;
            }
            // Callbacks run synchronously inside connect(); the real client reports onConnected
            // later.
            connected = true;
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }
    }
}
