/*
 * Stand-in for android.net.http.AndroidHttpClient, platform code that Robolectric's android-all
 * does not contain. It holds only what ru.velsarix.karaoke.Http calls (newInstance, execute with a
 * response handler and a context, close) and hands each request on to Apache HttpClient 4.5.
 * Redirects are not followed here: as on Android, Http's own response handler follows them.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {

    private final CloseableHttpClient delegate;

    private AndroidHttpClient(CloseableHttpClient delegate) {
        this.delegate = delegate;
    }

    /** A new client that sends the given User-Agent and leaves 3xx answers to the handler. */
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(HttpClients.custom()
                .disableRedirectHandling()
                .setUserAgent(userAgent)
                .build());
    }

    /**
     * Runs the request and gives the response to the handler. HttpClient 4.5 puts the target host
     * (ExecutionContext.HTTP_TARGET_HOST) and the request sent (ExecutionContext.HTTP_REQUEST) into
     * the context, where the handler may read them.
     */
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException {
        return delegate.execute(request, responseHandler, context);
    }

    /** Releases the client's connections. */
    public void close() {
        try {
            delegate.close();
        } catch (IOException ignored) {
        }
    }
}
