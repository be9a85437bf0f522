/*
 * Connectivity and carrier lookups through system services.
 */
package com.zenvebex.proximity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class NetworkUtils
{
	private NetworkUtils() { }

	/**
	 * True only when an active network is both available and connected; no active network gives
	 * false. Any exception is logged and reported as true.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			if (connectivityManager.getActiveNetworkInfo() != null)
				return connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
		}
		catch (Exception e)
		{
			Log.e("NetworkUtils", "isNetworkAvailable :" + e.getLocalizedMessage(), e);
			return true;
		}

		return false;
	}

	/**
	 * Returns null without a TelephonyManager; otherwise it returns the operator name from the
	 * telephony service, which may be empty.
	 */
	public static String getCarrierName(Context context)
	{
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            return telephonyManager.getNetworkOperatorName();

        return null;
	}
}
