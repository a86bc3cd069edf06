// Test-scope server replacement of the app's HTTP API, in memory, on loopback: followers, followings, user search, unfollow and block (issue: people).
package com.pritatix.mediaplay.server;

public final class PeopleRoutes implements ApiServer.Routes {

    private final ApiServer server;

    PeopleRoutes(ApiServer server) {
        this.server = server;
    }

    @Override
    public Object api(ApiServer.Call call) throws ApiServer.Fail {
        switch (call.path) {
            default:
                return null;
        }
    }

    @Override
    public byte[] file(String path) {
        return null;
    }
}
