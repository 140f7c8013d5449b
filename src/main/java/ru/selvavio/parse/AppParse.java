/*
 * Configures the Parse SDK from string resources with the local datastore enabled, then
 * resubscribes the device to the configured push channel.
 */
package ru.selvavio.parse;

import android.app.Application;
import android.text.TextUtils;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import junit.framework.Assert;

public class AppParse {
	public static void initialize(Application app) {
		Parse.enableLocalDatastore(app);
		String appId = app.getResources().getString(R.string.parse_app_id);
		String clientKey = app.getResources().getString(
				R.string.parse_client_key);
		final String channel = app.getResources().getString(
				R.string.parse_channel);
		// A JUnit assertion fails fast when the app id resource is empty, before any Parse setup
		// runs.
		Assert.assertFalse(TextUtils.isEmpty(appId));
		Parse.initialize(new Parse.Configuration.Builder(app).applicationId(appId).clientKey(clientKey).server(app.getResources().getString(R.string.parse_server_url)).enableLocalDataStore().build());
		// Subscribing happens only after the unsubscribe completes; the callback ignores its
		// error, so the subscribe runs either way.
		ParsePush.unsubscribeInBackground(channel, new SaveCallback() {
			@Override
			public void done(ParseException e) {
				ParsePush.subscribeInBackground(channel);
			}
		});
	}
}
