/*
 * Opens the activity registered for the karaoke.MainActivtiy action when a Parse push is tapped,
 * passing the push extras plus a PUSH_KEY flag. NEW_TASK is needed when starting from a receiver.
 */
package ru.selvavio.parse;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class ParseReceiver extends ParsePushBroadcastReceiver {
	public static final String PUSH_KEY = "PUSH_KEY";

	@Override
	public void onPushOpen(Context context, Intent intent) {
		Intent i = new Intent();
		i.setAction("karaoke.MainActivtiy");
		i.putExtra(PUSH_KEY, true);
		i.putExtras(intent.getExtras());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
