/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services (8.x API): the name
 * of an API that GoogleApiClient.Builder.addApi takes, with the option kinds of the real one.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public interface ApiOptions {

        public interface HasOptions extends ApiOptions {
        }

        public interface NotRequiredOptions extends ApiOptions {
        }

        public interface Optional extends HasOptions, NotRequiredOptions {
        }
    }
}
