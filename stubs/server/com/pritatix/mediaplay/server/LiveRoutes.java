// Test-scope server replacement of the app's HTTP API, in memory, on loopback: streams: create, end, hot list, watch, user cards, phone verification, gifts sent in a room (issues: broadcast, watch).
package com.pritatix.mediaplay.server;

public final class LiveRoutes implements ApiServer.Routes {

    private final ApiServer server;

    LiveRoutes(ApiServer server) {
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
