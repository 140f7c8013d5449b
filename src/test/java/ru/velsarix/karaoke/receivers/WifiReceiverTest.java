/*
 * Checks how the app reacts to a connectivity broadcast under Robolectric. The test sets the
 * active network on the shadow ConnectivityManager and sends the broadcast. It then advances the
 * main looper's clock and reads the services the application was asked to start or stop.
 */
package ru.velsarix.karaoke.receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.nearby.NearbyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WifiReceiverTest extends AppTestBase {

	/** A connectivity broadcast with Wi-Fi starts NearbyService a second later; without Wi-Fi it is stopped. */
	@Test
	public void wifiStartsAndNoWifiStopsNearbyService() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Drops services started while the application was set up, so getNextStartedService below
		// reports only starts caused by the broadcast.
		shadowOf(app).clearStartedServices();

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Running only the tasks already due must not start the service, which shows the start
		// waits on the looper's clock.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		// One more second of looper time runs the delayed task, and NearbyService is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(NearbyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStoppedService());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Two seconds of looper time runs any task posted with a delay up to that long. The null
		// check that follows shows no second start was queued for the mobile network.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(NearbyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
