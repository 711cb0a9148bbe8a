// Stand-in for the host platform's request context: the signed-in user of the current thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long userId;

    private RequestContext(long userId) {
        this.userId = userId;
    }

    /** Set by the gateway stand-in (and by tests) for the request's thread. */
    public static void set(long userId) {
        CURRENT.set(new RequestContext(userId));
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }
}
