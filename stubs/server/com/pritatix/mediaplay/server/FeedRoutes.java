// Test-scope server replacement of the app's HTTP API, in memory, on loopback: home feed, discovery, notification pages and user homes (issue: home screen).
package com.pritatix.mediaplay.server;

public final class FeedRoutes implements ApiServer.Routes {

    private final ApiServer server;

    FeedRoutes(ApiServer server) {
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
