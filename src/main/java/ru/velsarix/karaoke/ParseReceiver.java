package ru.velsarix.karaoke;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

/**
 * After a click on a parse push notification, opens the main activity with the push flag set.
 */
public class ParseReceiver extends ParsePushBroadcastReceiver {

	public static final String PUSH_KEY = "PUSH_KEY";

	@Override
	public void onPushOpen(Context context, Intent intent) {
		// The activity is opened by this action string, which has to match its intent filter.
		// FLAG_ACTIVITY_NEW_TASK is needed because the context is not an activity.
		Intent i = new Intent("karaoke.OldMainActivtiy");
		i.putExtra(PUSH_KEY, true);
		i.putExtras(intent.getExtras());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
