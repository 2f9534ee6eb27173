package com.dalnetix.drivesmart.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.util.UtilsNetwork;

/**
 * Network changes listener to detect when the user is connected to the internet
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private OnConnectionChanged listener;

	/**
	 * Only a switch to connected is acted on. The app listener, if one is set, is told first, then
	 * a logged-in user's GCM id is registered again. Exceptions are swallowed.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try{
			if(UtilsNetwork.isConnected(context)) {

				if (Application.getConnectionListener() != null)
					Application.getConnectionListener().onConnectionChanged(true);

				if(LoginManager.isUserLogged()) {
					Log.d("networkStatus", "Cambio de red detectado - " + "HAY RED");
					GCMManager.registerId(context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnConnectionChanged{
		public void onConnectionChanged(boolean isConnected);
	}
}
