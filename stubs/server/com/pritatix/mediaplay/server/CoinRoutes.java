// Test-scope server replacement of the app's HTTP API, in memory, on loopback: balance, top-up orders, records, income, WeChat binding and the gift catalogue (issue: coins).
package com.pritatix.mediaplay.server;

public final class CoinRoutes implements ApiServer.Routes {

    private final ApiServer server;

    CoinRoutes(ApiServer server) {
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
