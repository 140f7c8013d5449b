package ru.velsarix.karaoke;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.parse.ParsePushBroadcastReceiver;

/**
 * This receiver catches parse push notifications and opens the VK group page.
 */
public class Receiver extends ParsePushBroadcastReceiver {

	@Override
	public void onPushOpen(Context context, Intent intent) {
		// The push opens vk_group_url in whatever app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK
		// is needed from a receiver context.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(App.getInstance().getString(R.string.vk_group_url)));

		i.putExtras(intent.getExtras());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

	}
}
