/*
 * Checks the reservation screens: the web page shown by WebReservationFragment inside
 * OldMainActivtiy or WebReservationActivity, and the native ReservationFragment form. The web
 * tests follow the URL the WebView last loaded, which is the page URL, then '?', then the stored
 * form values. They also cover how the WebViewClient routes links, how form data handed over by
 * the page's script is kept, back navigation and the retry offered after a load error. The form
 * tests host ReservationFragment in a bare FragmentActivity and check sending to the site, the
 * kept name and phone, and the name, phone, person count and date rules. The main looper is idled
 * so fragment views exist and posted work has run before assertions.
 */
package ru.velsarix.karaoke.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.WebReservationActivity;
import ru.velsarix.karaoke.navitems.NavItem;
import ru.velsarix.karaoke.navitems.NavItems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReservationTest extends AppTestBase {

	/**
	 * A page address with its own host: links to that host stay in the WebView and anything else
	 * leaves it.
	 */
	private static final String SITE = "http://www.reservations.example/bron";

	private static String reservationUrl() {
		return App.getInstance().getString(R.string.reservation_url);
	}

	private static WebView webViewOf(FragmentActivity activity, int containerId) {
		// Runs pending main-looper work so the fragment transaction has attached the fragment and
		// built its view before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		WebReservationFragment f = (WebReservationFragment) activity.getSupportFragmentManager().findFragmentById(containerId);
		return (WebView) f.getView().findViewById(R.id.webview);
	}

	/** Opens WebReservationActivity the way WebReservationActivity.startActivity asks Android to. */
	private static ActivityController<WebReservationActivity> startWebReservation(String url) {
		// A plain activity to call startActivity from; Robolectric records the intent instead of
		// starting anything, and that intent then builds the real activity.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		WebReservationActivity.startActivity(caller, url, R.color.actionbar_background_centerColor);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		return Robolectric.buildActivity(WebReservationActivity.class, intent).setup();
	}

	// Drawer item "reservation" shows the page with the form values stored before.
	@Test
	public void drawerItemLoadsReservationPageWithStoredValues() throws Exception {
		// Stored form values are appended after '?' to reservation_url; commit writes them before
		// the activity reads them.
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("ReserveValues", "&name=Ann&kolvo=4").commit();
		OldMainActivtiy main = Robolectric.buildActivity(OldMainActivtiy.class).setup().get();
		List<NavItem> items = NavItems.getItems();
		int position = 0;
		// Finds the drawer position of the item whose id is "reservation" rather than relying on a
		// fixed index.
		while (!"reservation".equals(items.get(position).getId())) {
			position++;
		}
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		drawer.performItemClick(null, position, position);
		WebView webView = webViewOf(main, R.id.container);
		assertEquals(reservationUrl() + "?&name=Ann&kolvo=4", shadowOf(webView).getLastLoadedUrl());
	}

	// WebReservationActivity.startActivity shows the url on the given background; links are routed.
	@Test
	public void activityShowsUrlAndRoutesLinks() throws Exception {
		ActivityController<WebReservationActivity> controller = startWebReservation(SITE);
		WebReservationActivity activity = controller.get();
		// The color resource passed to startActivity becomes the root view's background.
		assertEquals(activity.getResources().getColor(R.color.actionbar_background_centerColor),
				((ColorDrawable) activity.findViewById(R.id.root).getBackground()).getColor());
		WebView webView = webViewOf(activity, R.id.webreserve_container);
		// Even without stored values, the loaded URL ends with '?'.
		assertEquals(SITE + "?", shadowOf(webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// A tel: link is consumed and starts a dial intent carrying the same URI.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+79001234567"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+79001234567", dial.getDataString());

		// A mailto: link becomes a send intent of type message/rfc822, taking the address from
		// before the '?' and the subject from its query.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:bar@reservations.example?subject=Hi"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("bar@reservations.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// A host that only ends with the site's host counts as outside and is handed to a view
		// intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://xreservations.example/map"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://xreservations.example/map", view.getDataString());

		// Hosts are compared without regard to case: this link stays inside, loads in the WebView
		// itself and starts no activity.
		String inside = "http://Reservations.Example/menu";
		assertTrue(client.shouldOverrideUrlLoading(webView, inside));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(inside, shadowOf(webView).getLastLoadedUrl());
		// the link followed is the page a refresh loads again
		((WebReservationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.webreserve_container)).onRefresh();
		// Refresh reloads the last followed link with '?' appended, where stored values would go.
		assertEquals(inside + "?", shadowOf(webView).getLastLoadedUrl());
		// a followed link with a query: refreshed without a second '?', and shown again after rotation
		String day = "http://reservations.example/menu?day=5";
		// A link that already has a query is refreshed unchanged, and after recreate the fragment
		// shows it again rather than the starting URL.
		client.shouldOverrideUrlLoading(webView, day);
		((WebReservationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.webreserve_container)).onRefresh();
		assertEquals(day, shadowOf(webView).getLastLoadedUrl());
		controller.recreate();
		assertEquals(day, shadowOf(webViewOf(controller.get(), R.id.webreserve_container)).getLastLoadedUrl());
	}

	// The page's form data, handed over by its script, is kept for the next load (empty fields dropped,
	// values Windows-1251 encoded); a form with nothing filled keeps the old values.
	@Test
	public void formDataFromPageIsKeptForNextLoad() throws Exception {
		WebReservationActivity activity = startWebReservation(SITE).get();
		WebView webView = webViewOf(activity, R.id.webreserve_container);
		// The object registered as HtmlOutInterface is called reflectively, as the page's script
		// would call it; setAccessible lets invoke reach the method even if its class is not
		// public.
		Object js = shadowOf(webView).getJavascriptInterface("HtmlOutInterface");
		Method processFormData = js.getClass().getMethod("processFormData", String.class);
		processFormData.setAccessible(true);
		// The empty tel field is dropped and the Cyrillic name is percent-encoded in Windows-1251;
		// the second call, with every field empty, must not replace these values.
		processFormData.invoke(js, "&name=Анна&tel=&kolvo=3");
		// Idling runs any work the call posted to the main thread before the next step.
		shadowOf(Looper.getMainLooper()).idle();
		processFormData.invoke(js, "&name=&tel=");
		shadowOf(Looper.getMainLooper()).idle();

		WebReservationFragment fragment = (WebReservationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.webreserve_container);
		fragment.onRefresh();
		assertEquals(SITE + "?&name=%C0%ED%ED%E0&kolvo=3", shadowOf(webView).getLastLoadedUrl());
		// A new activity starts with the kept values too, so they outlast the activity that
		// received them.
		WebView next = webViewOf(startWebReservation(SITE).get(), R.id.webreserve_container);
		assertEquals(SITE + "?&name=%C0%ED%ED%E0&kolvo=3", shadowOf(next).getLastLoadedUrl());
	}

	// Back walks the WebView history before leaving; a load error offers a retry of the page.
	@Test
	public void backUsesHistoryAndLoadErrorOffersRetry() throws Exception {
		WebReservationActivity activity = startWebReservation(SITE).get();
		WebView webView = webViewOf(activity, R.id.webreserve_container);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.shouldOverrideUrlLoading(webView, "http://reservations.example/menu");
		// the pages the WebView showed
		shadowOf(webView).pushEntryToHistory(SITE);
		shadowOf(webView).pushEntryToHistory("http://reservations.example/menu");
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A load error shows a dialog whose positive button reloads the last followed page with
		// '?' appended, not the URL that failed.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", SITE);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://reservations.example/menu?", shadowOf(webView).getLastLoadedUrl());
	}

	/**
	 * Hosts a new form in a bare activity; commitNow attaches it at once, so its view is ready on
	 * return.
	 */
	private static ReservationFragment hostForm() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ReservationFragment form = new ReservationFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
		return form;
	}

	// Send posts the form to reservation_url and shows the site's reply; name and phone are kept.
	@Test
	public void sendPostsFormAndShowsReply() throws Exception {
		startSite();
		ReservationFragment form = hostForm();
		((EditText) form.getView().findViewById(R.id.name_edit)).setText("Анна");
		((EditText) form.getView().findViewById(R.id.phone_edit)).setText("+79001234567");
		form.getView().findViewById(R.id.send_button).performClick();
		// Sending shows a ProgressDialog first, so the test waits until the latest dialog is of
		// another kind, which is the reply.
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog);
		});
		String reply = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(reply, reply.contains("Спасибо, Анна!"));
		// The person count was never changed, so the reply's "2" is the form's starting count.
		assertTrue(reply, reply.contains("на 2 чел."));
		// Name and phone are stored only on a send that passes validation, and the next form is
		// prefilled from them.
		assertEquals("Анна", AppPreferences.Reservation.getName());
		assertEquals("+79001234567", AppPreferences.Reservation.getPhone());
		// the next form starts with them
		assertEquals("Анна", ((EditText) hostForm().getView().findViewById(R.id.name_edit)).getText().toString());
	}

	// Form rules: name then phone required; persons never below 1; past dates refused, today/tomorrow named.
	@Test
	public void formRules() throws Exception {
		ReservationFragment form = hostForm();
		Button send = (Button) form.getView().findViewById(R.id.send_button);
		// With both fields empty the name is reported first; with a name but no phone the phone is
		// reported, and nothing is stored.
		send.performClick();
		assertEquals(form.getString(R.string.input_name), ShadowToast.getTextOfLatestToast());
		((EditText) form.getView().findViewById(R.id.name_edit)).setText("Анна");
		send.performClick();
		assertEquals(form.getString(R.string.input_phone), ShadowToast.getTextOfLatestToast());
		assertEquals("", AppPreferences.Reservation.getName());

		TextView persons = (TextView) form.getView().findViewById(R.id.persons_count_textview);
		// Three presses from the starting count of 2 still stop at 1; the count lives in the
		// view's tag and is shown through pers_count_format.
		for (int i = 0; i < 3; i++) {
			form.getView().findViewById(R.id.minus_person_button).performClick();
		}
		assertEquals(1, persons.getTag());
		assertEquals(String.format(form.getString(R.string.pers_count_format), 1), persons.getText().toString());

		Button date = (Button) form.getView().findViewById(R.id.date_button);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// A past date is refused with a toast, and the button's tag is left unchanged.
		Object before = date.getTag();
		form.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		assertEquals(form.getString(R.string.reserve_wrong_date), ShadowToast.getTextOfLatestToast());
		assertEquals(before, date.getTag());
		day.add(Calendar.DAY_OF_MONTH, 1);
		// Today and tomorrow are shown by name rather than as dates.
		form.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		assertEquals(form.getString(R.string.reserve_today), date.getText().toString());
		day.add(Calendar.DAY_OF_MONTH, 1);
		form.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		assertEquals("Завтра", date.getText().toString());
	}
}
