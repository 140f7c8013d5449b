/*
 * Performs blocking HTTP GET or POST requests with AndroidHttpClient and returns the response body
 * as text. performGet delegates to performRequestClient, which builds the request, attaches an
 * optional url-encoded or multipart body, and executes it with a MyResponseHandler. The request
 * and the handler share one HttpContext, so the handler can resolve a relative redirect against
 * the host the client actually contacted. A 301 or 302 response is followed by a fresh GET through
 * performRequestClient. Any other status goes through checkStatus, which throws NotReportException
 * with a message built by getReasonPhrase.
 */
package ru.velsarix.karaoke;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import ru.velsarix.karaoke.common.NotReportException;

public class Http {

	private static final String TAG = "Http";
	public static final int POST_TYPE = 1;
	public static final int GET_TYPE = 2;
	/**
	 * Not final, so reassigning it changes the charset that every later performGet call uses for
	 * reading the response.
	 */
	public static String HTTP_CONTENT_CHARSET = HTTP.UTF_8;
	public final static String ACCEPT_ENCODING = "Accept-Encoding";
	public final static String GZIP = "gzip";
	protected static final String CONTENT_TYPE = "Content-Type";
	public static final String MIME_FORM_ENCODED = "application/x-www-form-urlencoded";

	/**
	 * Returns true only when an active network exists and is connected or connecting; a null
	 * active network gives false.
	 */
	public static boolean isOnline(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public String performGet(String url) throws IOException {
		return performRequestClient(GET_TYPE, url, null, null, HTTP_CONTENT_CHARSET);
	}

	/**
	 * A requestType of POST_TYPE selects POST and any other value selects GET. The headers list is
	 * sent as url-encoded form fields, not as HTTP headers. The multipartHeaders entries become
	 * text/plain parts. If both lists are non-empty, only headers is used. Both bodies are set
	 * through a cast to HttpPost, so they need POST_TYPE.
	 */
	public String performRequestClient(int requestType, String url, List<NameValuePair> headers, List<NameValuePair> multipartHeaders,
			String contentCharset) throws IOException {

		String res = null;
		AndroidHttpClient httpclient = null;
		try {
			// A new client is created on every call, and the finally block closes it even when
			// execute throws.
			httpclient = AndroidHttpClient.newInstance("Android");
			Log.i(TAG, url);
			HttpUriRequest request = null;
			if (requestType == POST_TYPE) {
				request = new HttpPost(url);
			} else {
				request = new HttpGet(url);
			}
			// The client fills this context with the target host and the sent request, which
			// getRedirectLocation reads back.
			HttpContext http_context = new BasicHttpContext();

			Map<String, String> additional_headers = new HashMap<String, String>();
			additional_headers.put(ACCEPT_ENCODING, GZIP);
			// Every POST starts with the form content type; the multipart branch replaces it
			// through setHeader.
			if (requestType == POST_TYPE)
				request.addHeader(CONTENT_TYPE, MIME_FORM_ENCODED);
			if (headers != null && headers.size() > 0) {
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(headers, contentCharset));
			} else if (multipartHeaders != null && multipartHeaders.size() > 0) {
				// The boundary in the Content-type header must equal the one given to the builder,
				// or the server cannot split the parts.
				String boundary = "--boundary.ru--";
				request.setHeader("Content-type", "multipart/form-data; boundary=" + boundary);
				MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
						.setCharset(Charset.forName(contentCharset)).setBoundary(boundary);
				ContentType TEXT_PLAIN = ContentType.create("text/plain", contentCharset);
				for (NameValuePair nam : multipartHeaders) {
					builder.addPart(nam.getName(), new StringBody(nam.getValue(), TEXT_PLAIN));
				}
				HttpEntity entity = builder.build();
				((HttpPost) request).setEntity(entity);
			}
			Log.i(TAG, url);
			// The handler returns either the body text or the result of a followed redirect.
			res = httpclient.execute(request, new MyResponseHandler(http_context, contentCharset), http_context);
			if (res == null) {
				final String erStr = App.getInstance().getString(R.string.site_not_response);
				throw new NotReportException(erStr);
			}
		} finally {
			if (httpclient != null) {
				httpclient.close();
			}
		}
		return res;
	}

	/**
	 * Declared as an inner class rather than a static one, so handleResponse can call
	 * performRequestClient on the enclosing Http.
	 */
	public class MyResponseHandler extends BasicResponseHandler implements ResponseHandler<String> {

		private HttpContext mContext;
		private String contentCharset;

		public MyResponseHandler(HttpContext context, String contentCharset) {
			mContext = context;
			this.contentCharset = contentCharset;
		}

		private URI getRedirectLocation(HttpResponse response) {
			Header locationHeader = response.getFirstHeader("location");
			String location = locationHeader.getValue();
			URI uri = null;
			try {
				uri = new URI(location);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}

			assert uri != null;
			if (!uri.isAbsolute()) {
				// Adjust location URI
				HttpHost target = (HttpHost) mContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				if (target == null) {
					throw new IllegalStateException("Target host not available in the HTTP context");
				}

				HttpRequest request = (HttpRequest) mContext.getAttribute(ExecutionContext.HTTP_REQUEST);

				try {
					URI requestURI = new URI(request.getRequestLine().getUri());
					// The true argument drops any fragment from the rewritten request URI.
					URI absoluteRequestURI = URIUtils.rewriteURI(requestURI, target, true);
					uri = URIUtils.resolve(absoluteRequestURI, uri);
				} catch (URISyntaxException ex) {
				}
			}

			return uri;
		}

		public String handleResponse(final HttpResponse response) throws IOException {
			StatusLine statusLine = response.getStatusLine();
			// Only 301 and 302 are followed here. Other 3xx codes go to checkStatus, which accepts
			// only 300 among them.
			if (statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || statusLine.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {

				URI redirectLocation = getRedirectLocation(response);
				// The redirect is always re-sent as a GET with no body, whatever the original
				// method. Each hop opens its own client.
				return performRequestClient(GET_TYPE, redirectLocation.toString(), null, null, contentCharset);
			} else {
				checkStatus(statusLine, "");
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), this.contentCharset));
				StringBuilder sb = new StringBuilder();
				String line;
				// readLine strips the original line ends, and each line is re-joined with the
				// platform separator, so the result always ends with one.
				while ((line = rd.readLine()) != null) {
					sb.append(line).append(System.getProperty("line.separator"));
				}
				return sb.toString();
			}
		}

		private void checkStatus(final StatusLine statusLine, String uri) throws IOException {
			final int statusCode = statusLine.getStatusCode();

			// Codes 200, 206 and 300 pass. A 5xx code or 404 gets the "Сайт не отвечает" prefix,
			// and any other code gets only the code and reason. For example, 503 yields "Сайт не
			// отвечает: 503 Сервис недоступен".
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT && statusCode != HttpStatus.SC_MULTIPLE_CHOICES) {
				if (statusCode >= 500 && statusCode < 600) {
					throw new NotReportException("Сайт не отвечает: " + statusCode + " " + getReasonPhrase(statusCode, statusLine.getReasonPhrase()));
				}
				if (statusCode == 404) {
					throw new NotReportException("Сайт не отвечает: " + statusCode + " " + getReasonPhrase(statusCode, statusLine.getReasonPhrase()));
				} else {
					throw new NotReportException(statusCode + " " + getReasonPhrase(statusCode, statusLine.getReasonPhrase()));
				}
			}
		}

	}

	/**
	 * Maps selected 5xx codes to fixed Russian text. Any other code, such as 404 or 508, falls
	 * through and returns the phrase the caller passed in, usually the server's own.
	 */
	public static String getReasonPhrase(int statusCode, String localizedReasonPhrase) {
		String reason = "";
		switch (statusCode) {
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			reason = "Внутренняя ошибка сервера";
			break;
		case HttpStatus.SC_NOT_IMPLEMENTED:
			reason = "Не реализовано";
			break;
		case HttpStatus.SC_BAD_GATEWAY:
			reason = "Плохой шлюз";
			break;
		case HttpStatus.SC_SERVICE_UNAVAILABLE:
			reason = "Сервис недоступен";
			break;
		case HttpStatus.SC_GATEWAY_TIMEOUT:
			reason = "Шлюз не отвечает";
			break;
		case HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED:
			reason = "Версия HTTP не поддерживается";
			break;
		case 506:
			reason = "Вариант тоже согласован";
			break;
		case HttpStatus.SC_INSUFFICIENT_STORAGE:
			reason = "Переполнение хранилища";
			break;
		case 509:
			reason = "Исчерпана пропускная ширина канала";
			break;
		case 510:
			reason = "Не расширено";
			break;
		}
		// An empty reason means no case matched.
		if (reason.length() > 0) {
			return reason;
		} else {
			return localizedReasonPhrase;
		}
	}

}
