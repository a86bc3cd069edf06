// Test-scope server replacement of the app's HTTP API, in memory, on loopback: photo upload, comments, likes, delete and report (issue: photos).
package com.pritatix.mediaplay.server;

public final class PhotoRoutes implements ApiServer.Routes {

    private final ApiServer server;

    PhotoRoutes(ApiServer server) {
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
