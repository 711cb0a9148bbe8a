package kd.fi.er;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.er.business.utils.ErHttpClient;
import stub.OpenApiServer;
import stub.Store;

/** Shared by the tests: fresh data, the signed-in user, and the server on a free port. */
public final class TestSupport {
    private static boolean started;

    private TestSupport() {
    }

    /** Reloads data.json and signs in as the server does for a request. */
    public static void signIn(long userId) {
        Store.reset();
        RequestContext.set(userId);
    }

    /** Starts the server once per test run (the outside-service stand-ins live there); gives its base URL. */
    public static synchronized String server() throws Exception {
        if (!started) {
            OpenApiServer.start(0);
            started = true;
        }
        return Store.baseUrl();
    }

    /** Calls the server over HTTP; userId null sends no X-User-Id. */
    public static ErHttpClient.Response call(String method, String path, Long userId, String body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (userId != null) {
            headers.put("X-User-Id", String.valueOf(userId));
        }
        return ErHttpClient.send(method, server() + path, headers, body);
    }
}
