/*
 * Reacts to connectivity broadcasts. It starts NearbyService when the active network is Wi-Fi and
 * the requests preference is on, and stops it when there is no connection or the network is not
 * Wi-Fi. The start is posted one second later through a Handler on the receiving thread's looper,
 * while the stop is immediate. Any exception is logged and swallowed.
 */
package ru.velsarix.karaoke.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.nearby.NearbyService;

public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            // A null network info means no connection and takes the stop branch. Wi-Fi with the
            // preference off neither starts nor stops the service.
            if(netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI){
                if (AppPreferences.Requests.use()){
                    Log.d("WifiReceiver", "have Wifi Connection");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("WifiReceiver", "startService");
                            // Uses the application context, since the receiver's context may no
                            // longer be valid after the delay.
                            App.getInstance().startService(new Intent(App.getInstance(), NearbyService.class));
                        }
                    }, 1000);
                }
            }
            else {
                Log.d("WifiReceiver", "Don't have Wifi Connection");
                App.getInstance().stopService(new Intent(context, NearbyService.class));
            }
        }
        catch (Throwable ex){
            Log.e("WifiReceiver", ex.getMessage(), ex);
        }
    }

}
