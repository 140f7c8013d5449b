/*
 * Shows a reservation web page in a WebView and remembers what the user typed into its form.
 * onRefresh loads mUrl with the stored form values appended as query parameters, and
 * onPageFinished turns off the swipe indicator that onRefresh turned on. When the page sends a
 * form, the WebViewClient injects PARSE_FORM_FUNCTION. That script reads the inputs and calls back
 * through HtmlOutInterface, which parses and encodes them and stores them via saveFormValues.
 * Links with tel: or mailto: open the dialer or an email app, links to other hosts open
 * externally, and links within the reservation host replace mUrl and load in place.
 */
package ru.velsarix.karaoke.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.AlertDialogBuilder;
import ru.velsarix.karaoke.common.AppWebView;

/**
 * It implements IHtmlOutInterface so the JavaScript bridge can reach it through that interface
 * alone, using only saveFormValues, getActivity and getContext.
 */
public class WebReservationFragment extends PlaceholderFragment implements SwipeRefreshLayout.OnRefreshListener, IHtmlOutInterface {

    @Override
    public String getUniqueName() {
        return "WebReservationFragment";
    }

    /**
     * The same key is used for the factory arguments and for saved instance state, so a recreated
     * fragment reopens the last page.
     */
    private static final String URL_KEY = "URL_KEY";
    /**
     * Holds the page last navigated to inside the reservation host. The refresh action and state
     * saving both use this value.
     */
    private String mUrl;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AppWebView webView;
    private HtmlOutInterface m_HtmlOutInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = savedInstanceState;
        // The URL comes from saved state, then from the arguments, then from the reservation_url
        // resource when neither holds URL_KEY.
        if (args == null) {
            args = getArguments();
        }
        if (args == null) {
            args = new Bundle();
        }
        mUrl = args.getString(URL_KEY, getString(R.string.reservation_url));
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(URL_KEY, mUrl);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item from the passed menu, so this screen shows no option items even
        // though setHasOptionsMenu is on.
        menu.clear();
    }

    public static WebReservationFragment getInstance(String url) {
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        WebReservationFragment fragment = new WebReservationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.web_reservation, container, false);
        assert rootView != null;
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        webView = (AppWebView) rootView.findViewById(R.id.webview);
        webView.setBackgroundColor(getResources().getColor(R.color.actionbar_background_centerColor));
        // Shows a blank page in the app background colour until onActivityCreated calls onRefresh
        // and the real page loads.
        loadEmptyPage();
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the bridge as window.HtmlOutInterface, which is the name
        // PARSE_FORM_FUNCTION calls.
        webView.addJavascriptInterface(new HtmlOutInterface(this), HtmlOutInterface.NAME);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new ReservationWebViewClient());
        webView.setWebChromeClient(new ReservationWebChromeClient());
        return rootView;
    }

    /**
     * The change is posted through the view's message queue, so callers need not be on the UI
     * thread. It is skipped when there is no activity, and any failure is only logged.
     */
    private void setLoading(final Boolean loading) {
        try {
            if (getActivity() != null) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(loading);
                    }
                });
            }
        } catch (Throwable e) {
            Log.e("TAG", e.toString());
        }
    }

    private void loadEmptyPage() {
        webView.loadData("<html><head></head><body bgcolor=\"" + App.getInstance().getCurrentBackgroundColorHtml() + "\"></body></html>", "text/html", "UTF-8");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            setTitle(getString(R.string.reservation));
        }
        // The first real load happens here, once onCreateView has configured the WebView.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        setLoading(true);
        // The stored string starts with '&', so the query becomes e.g. "url?&name=Ann&guests=4".
        // With nothing stored it is just "url?". A URL that has a query already gets no second '?'.
        webView.loadUrl(mUrl + (mUrl.contains("?") ? "" : "?") + getFormValues());
    }

    /**
     * Returns the string saved by saveFormValues, or an empty string when nothing was saved yet.
     */
    public  String getFormValues() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("ReserveValues", "");
    }

    @Override
    public void saveFormValues(List<NameValuePair> values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        StringBuilder sb = new StringBuilder();
        for (NameValuePair valuePair : values) {
            sb.append(String.format("&%s=%s", valuePair.getName(), valuePair.getValue()));
        }
        prefs.edit().putString("ReserveValues", sb.toString()).commit();
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    private class HtmlOutInterface {
        public static final String NAME = "HtmlOutInterface";
        /**
         * A JavaScript function that concatenates "&name=value" for each input of the page's first
         * form, skipping submit, reset and button fields. Values are not encoded. The result is
         * passed to processFormData. Callers wrap it as "javascript:(...)()" so it runs at once.
         */
        public static final String PARSE_FORM_FUNCTION =
                "function () {" +
                        "    var data = '';" +
                        "    var inputs = document.forms[0].getElementsByTagName('input');" +
                        "    for (var i = 0; i < inputs.length; i++) { " +
                        "        var field = inputs[i]; " +
                        "        if (field.type != 'submit' && field.type != 'reset' && field.type != 'button') " +
                        "            data += '&' + field.name + '=' + field.value;" +
                        "    }" +
                        "    window.HtmlOutInterface.processFormData(data);" +
                        "}";

        /**
         * Because the reference is weak, the bridge held by the WebView does not keep the fragment
         * reachable.
         */
        private WeakReference<IHtmlOutInterface> m_FragmentReference;

        public HtmlOutInterface(IHtmlOutInterface fragment) {
            m_FragmentReference = new WeakReference<IHtmlOutInterface>(fragment);
        }

        @JavascriptInterface
        public void processFormData(final String htmlBody) {
            // Nothing to do once the fragment is gone or detached from its activity.
            final IHtmlOutInterface fragment = m_FragmentReference.get();
            Activity activity = fragment == null ? null : fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<NameValuePair> values = new ArrayList<>();
                        // Names must be word characters, and a value runs up to the next '&'. For
                        // example, "&name=Ann&note=&guests=4" yields name=Ann and guests=4, and
                        // note is dropped as empty below.
                        Matcher m = Pattern.compile("&(\\w+)=([^&]*)", Pattern.CASE_INSENSITIVE).matcher(htmlBody);
                        while (m.find()) {
                            if (m.group(2) == null || TextUtils.isEmpty(m.group(2))) {
                                continue;
                            }
                            // Each value is percent-encoded using the Windows-1251 charset, so a
                            // space becomes '+' and non-ASCII letters become that charset's
                            // escaped bytes.
                            values.add(new BasicNameValuePair(m.group(1), URLEncoder.encode(m.group(2), "Windows-1251")));
                        }
                        // If every field was empty, nothing is saved and the previously stored
                        // values stay.
                        if (values.size() != 0) {
                            fragment.saveFormValues(values);
                        }
                    } catch (Exception e) {
                        // Failures, for example an unsupported charset name, are only logged.
                        AppLog.e(fragment.getContext(), e);
                    }
                }
            });
        }
    }

    private class ReservationWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                startActivity(intent);
                view.reload();

            } else if (url.startsWith("mailto:")) {
                final Activity activity = getActivity();
                // MailTo.parse splits the link into recipient, subject, body and cc for the email
                // intent.
                MailTo mt = MailTo.parse(url);
                Intent intent = newEmailIntent(activity, mt.getTo(),
                        mt.getSubject(), mt.getBody(), mt.getCc());
                activity.startActivity(intent);
                view.reload();
            } else {
                Uri uri = Uri.parse(url);
                // A URL with no host, or with a host outside the reservation domain, is handed to
                // another app through ACTION_VIEW.
                if (!isReservationHost(uri.getHost())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    // Recording the URL makes the refresh action and saved state return to this
                    // page instead of the start URL.
                    mUrl = url;
                    webView.loadUrl(url);
                }
            }
            return true;
        }

        /**
         * Matches the exact host or any subdomain, ignoring case. "book.reservations.example"
         * passes, but "reservations.example.org" and "myreservations.example" fail because the
         * suffix must start with a dot.
         */
        private boolean isReservationHost(String host) {
            if (host == null) {
                return false;
            }
            String h = host.toLowerCase();
            return h.equals("reservations.example") || h.endsWith(".reservations.example");
        }

        /**
         * Builds an ACTION_SEND intent with type message/rfc822. EXTRA_EMAIL takes an array, so
         * the single address is wrapped, while cc is put as a plain string.
         */
        private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_CC, cc);
            intent.setType("message/rfc822");
            return intent;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setLoading(false);
        }

        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {

            view.post(new Runnable() {
                @Override
                public void run() {
                    if ("POST".equals(request.getMethod())) {
                        view.loadUrl("javascript:(" + HtmlOutInterface.PARSE_FORM_FUNCTION + ")()");
                    }
                }
            });
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            if (Build.VERSION.SDK_INT < 21 && url != null && url.toLowerCase().contains("mail.php")) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl("javascript:(" + HtmlOutInterface.PARSE_FORM_FUNCTION + ")()");
                    }
                });
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the WebView's error page with the blank page. When the fragment is
            // attached, a dialog offers a retry through onRefresh, which reloads mUrl with the
            // stored values, or a cancel button that only closes it.
            loadEmptyPage();
            try {
                if(getActivity() != null && !WebReservationFragment.this.isDetached()) {
                    new AlertDialogBuilder(WebReservationFragment.this.getActivity()).setTitle("Ошибка").setMessage("Извините, при загрузке страница произошла ошибка.").setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onRefresh();
                        }
                    }).setNegativeButton("Отмена", null).show();
                }
            } catch (Throwable ex){
                ex.printStackTrace();
            }
        }
    }

    private class ReservationWebChromeClient extends WebChromeClient {

    }

    /**
     * Steps back in the WebView history when possible and returns true. It returns false when
     * there is no history, leaving the back press to the caller.
     */
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
