/*
 * Base activity that keeps a binding to NearbyService while it is started, but only when the
 * configured request type is the nearby type. onStart binds, the connection callback stores the
 * service and pings it, and onStop unbinds and may stop the service. The public methods forward
 * straight to mService, so every one except isConnected needs onServiceConnected to have already
 * run.
 */
package ru.velsarix.karaoke;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.util.Map;

import ru.velsarix.karaoke.fragments.songs.factories.RequestsFactory;
import ru.velsarix.karaoke.nearby.NearbyData;
import ru.velsarix.karaoke.nearby.NearbyService;

public class NearbyActivity extends FragmentActivity {


	NearbyService mService;
	/**
	 * Set only by the connection callbacks; it lets onStop call unbindService just once, for a
	 * live binding.
	 */
	boolean mBound = false;

	@Override
	protected void onStart() {
		super.onStart();
		if (RequestsFactory.usedType() == AppPreferences.Requests.NEARBY_TYPE) {
			Intent intent = new Intent(this, NearbyService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (RequestsFactory.usedType() == AppPreferences.Requests.NEARBY_TYPE) {
			// Unbind from the service
			if (mBound) {
				unbindService(mConnection);
				mBound = false;
			}
			// For non-admin users, any started instance of the service is stopped with the
			// activity. For admins, it is left running.
			if (!AppPreferences.Requests.isAdmin()) {
				stopService(new Intent(this, NearbyService.class));
			}
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to NearbyService, cast the IBinder and get NearbyService instance
			NearbyService.NearbyBinder binder = (NearbyService.NearbyBinder)service;
			mService = binder.getService();
			mBound = true;

			// Pings once, right after binding, so the service is contacted as soon as the activity
			// can reach it.
			mService.ping();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only mBound is cleared, so onStop skips unbinding; mService keeps its last
			// reference.
			mBound = false;
		}
	};

	public Map getClientEndPoints() {
		return mService.getClientEndPoints();
	}

	public void sendAdminDeleteAll() throws IOException {
		mService.sendAdminDeleteAll();
	}

	public Boolean isNearbyHost() {
		return mService.isHost();
	}

	public void sendAdminChangeTable(int tableNum) throws IOException {
		mService.sendAdminChangeTable(tableNum);
	}

	public void sendMessage(NearbyData nearbyData) throws IOException {
		mService.sendMessage(nearbyData);
	}

	public void pingService() {
		mService.ping();
	}

	public void disconnect() {
		mService.disconnect();
	}

	public void connect() {
		mService.connect();
	}

	public void refreshTableSongs(int tableNum) throws IOException {
		mService.refreshTableSongs(tableNum);
	}

	/**
	 * Restarts the service through the application context. The one-second sleep runs on the
	 * calling thread, between stop and start.
	 */
	public void reconnect() {
		App.getInstance().stopService(new Intent(App.getInstance(), NearbyService.class));
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		App.getInstance().startService(new Intent(App.getInstance(), NearbyService.class));

	}

	public boolean isConnected() {
		// Returns false, rather than dereferencing, when the binding has not completed yet.
		return mService != null && mService.isConnected();
	}

}
