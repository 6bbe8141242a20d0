package unnamed;

/** Step of a call that sees the request before it is sent and may change or retry it. */
public interface Interceptor {
    /** Returns the response of {@code chain.proceed}, or null when the request is not sent. */
    Response intercept(Chain chain);
}
