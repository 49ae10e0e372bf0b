/*
 * Reports whether the device has a connected network, using the platform connectivity service and
 * keeping no state.
 */
package com.zenrilio.tmed.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline rather than throwing.
        return netInfo != null && netInfo.isConnected();
    }
}
