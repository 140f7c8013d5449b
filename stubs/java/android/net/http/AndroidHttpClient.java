/*
 * Stand-in for android.net.http.AndroidHttpClient, platform code that Robolectric's android-all
 * does not contain. It holds only what ru.velsarix.karaoke.Http calls (newInstance, execute with a
 * response handler and a context, close) and hands each request on to Apache HttpClient 4.5.
 * Redirects are not followed here: as on Android, Http's own response handler follows them.
 *
 * android-all carries old copies of a few org.apache.http.conn.ssl classes that hide HttpClient
 * 4.5's own, so HttpClient's SSLConnectionSocketFactory cannot load (NoSuchFieldError INSTANCE).
 * The client is therefore given its socket factories: plain sockets for http, the JVM's TLS with
 * host name checking for https.
 */
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {

    private final CloseableHttpClient delegate;

    private AndroidHttpClient(CloseableHttpClient delegate) {
        this.delegate = delegate;
    }

    /** A new client that sends the given User-Agent and leaves 3xx answers to the handler. */
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build()))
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

    /** Releases the client's connection. */
    public void close() {
        try {
            delegate.close();
        } catch (IOException ignored) {
        }
    }

    /** https through the JVM's default TLS socket factory, checking the server's host name. */
    private static final class TlsSocketFactory extends PlainConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return SSLSocketFactory.getDefault().createSocket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    }
}
