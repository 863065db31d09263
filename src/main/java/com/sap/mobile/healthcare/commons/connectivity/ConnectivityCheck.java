package com.sap.mobile.healthcare.commons.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sap.mobile.healthcare.commons.R;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

/**
 * Broadcast receiver for connectivity changes. If neither a Wi-Fi nor a
 * mobile connection is available, an error toast is shown to the user.
 */
public class ConnectivityCheck extends BroadcastReceiver {
    
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(ConnectivityCheck.class);
    
    /**
     * Milliseconds; since this is neither Toast.LENGTH_SHORT nor Toast.LENGTH_LONG, the toast is
     * repeated by a countdown timer.
     */
    private static final int ERROR_DISPLAY_DURATION = 5000;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("Received broadcast intent for Connectivity.");
        // Both network types must be down before the toast is shown, so any other connected
        // transport (for example Ethernet) is not checked and the error still appears.
        if (!isWifiConnected(context) && !is3GConnected(context)) {
            // This throws IllegalStateException if ErrorNotificationCenter.initialize has not been
            // called before the first connectivity broadcast arrives.
            ErrorNotificationCenter.INSTANCE.showError(context.getString(R.string.generic_error_nowificonnection), ERROR_DISPLAY_DURATION);
        }
    }
    
    
    /**
     * Determines if an Wi-Fi connection is available
     * 
     * @param context
     *            the applications context
     * @return true if an Wi-Fi connection is available, otherwise false
     */
    public static final boolean isWifiConnected(Context context) {
        boolean connected = false;
        // A null manager or null NetworkInfo is treated as "not connected" instead of failing.
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            NetworkInfo networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                NetworkInfo.State wifi = networkInfo.getState();
                // Only CONNECTED counts; CONNECTING, SUSPENDED and the other states all report
                // false.
                if (wifi == NetworkInfo.State.CONNECTED) {
                    connected = true;
                }
            }
        }
        return connected;
    }

    /**
     * Determines if an 3G connection is available
     * 
     * @param context
     *            the applications context
     * @return true if an 3G connection is available, otherwise false
     */
    public static final boolean is3GConnected(Context context) {
        boolean connected = false;
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            // TYPE_MOBILE covers any cellular data connection, not only 3G.
            NetworkInfo networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                NetworkInfo.State connection3G = networkInfo.getState();
                if (connection3G == NetworkInfo.State.CONNECTED) {
                    connected = true;
                }
            }
        }
        return connected;
    }

}
