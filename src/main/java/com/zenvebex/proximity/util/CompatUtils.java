/*
 * Hides Android API-level differences and reports device capabilities as SDK enums: Bluetooth LE
 * availability and on/off, location permission level, and notification state including the
 * NotificationUtils channel. It also gives app version, colors and the advertising id.
 * bluetoothState combines isBleAvailable, getBluetoothAdapter and isEnabled. Several lookups catch
 * failures and return false, 0 or null instead of throwing.
 */
package com.zenvebex.proximity.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class CompatUtils
{
	/**
	 * getState gives each constant's int code. bluetoothState only ever returns the three
	 * non-negative ones.
	 */
	public static enum BluetoothState
	{
		UNKNOWN(-1),
		UNAVAILABLE(0),
		DISABLED(1),
		ENABLED(2);

		private final int state;

		private BluetoothState(int state)
		{
			this.state = state;
		}

		public final int getState()
		{
			return state;
		}
	}

	/**
	 * locationState never returns UNKNOWK. WHENINUSE is a foreground permission without background
	 * permission on Android 10+. Before Android 10, any foreground permission counts as ALWAYS.
	 */
	public static enum LocationState
	{
		UNKNOWK(-1),
		NEVER(0),
		WHENINUSE(1),
		ALWAYS(2);

		private final int state;

		private LocationState(int state)
		{
			this.state = state;
		}

		public final int getState()
		{
			return state;
		}
	}

	public static enum NotificationState
	{
		UNKNOWN(-1),
		DISABLED(0),
		ENABLED(1);

		private final int state;

		private NotificationState(int state)
		{
			this.state = state;
		}

		public final int getState()
		{
			return state;
		}
	}

	private static boolean bleChecked, bluetoothChecked;

	private CompatUtils() { }

	/**
	 * Null-safe equality: two nulls are equal, null against non-null is not, and otherwise
	 * o1.equals(o2) decides.
	 */
	public static boolean compare(Object o1, Object o2)
	{
		return (o1 == null ? o2 == null : o1.equals(o2));
	}

	/**
	 * From API 18 the adapter comes from BluetoothManager. Without that service, or on older
	 * versions, it falls back to the default adapter, which is null on devices without Bluetooth.
	 */
	public static BluetoothAdapter getBluetoothAdapter(Context context)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager != null)
				return bluetoothManager.getAdapter();
		}

		return BluetoothAdapter.getDefaultAdapter();
	}

	public static String getAppVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{ }

		return null;
	}

	public static int getAppBuild(Context context)
	{
		try
		{
			// A missing own package gives 0; getAppVersion gives null in that case.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{ }

		return 0;
	}

	/**
	 * Context.getColor exists from API 23; older versions use the Resources lookup.
	 */
	public static int getColor(Context context, int resId)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return context.getColor(resId);

		return context.getResources().getColor(resId);
	}

	public static boolean isBleAvailable(Context context)
	{
		// Below API 18 the result is false without further checks. Otherwise it needs both the LE
		// system feature and an adapter from BluetoothManager, and any Throwable counts as
		// unavailable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return false;

		boolean available = false;
		try
		{
			boolean hasFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			if(hasFeature)
			{
				BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				if(bluetoothManager != null && bluetoothManager.getAdapter() != null)
					available = true;
			}
		} catch (Throwable ignored) { }

		return available;
	}

	/**
	 * A null adapter or any exception from isEnabled reads as disabled.
	 */
	public static boolean isEnabled(BluetoothAdapter adapter)
	{
		boolean enabled = false;
		try
		{
			if (adapter != null && adapter.isEnabled())
				enabled = true;
		} catch (Throwable ignored) { }

		return enabled;
	}

	/**
	 * Returns null, not an empty AdInfo, when the Play Services class is missing or the lookup
	 * fails. AdvertisingIdClient throws on the main thread, so a main-thread call also yields
	 * null. The fetched id is written to the debug log.
	 */
	public static AdInfo getIDFA(Context context)
	{

		AdInfo adInfo = new AdInfo();

		try
		{
			Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			if (advertisingIdClientClass == null) {
				throw new ClassNotFoundException("Cannot find AdvertisingIdClient (Google Play Services not installed?)");
			}

			AdvertisingIdClient.Info advertisingIdClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (advertisingIdClientInfo == null) {
				throw new IllegalStateException("AdvertisingIdClient.Info not available");
			}

			adInfo.setId(advertisingIdClientInfo.getId());
			adInfo.setLimited(advertisingIdClientInfo.isLimitAdTrackingEnabled());

			Logger.d("IDFA fetched: " + advertisingIdClientInfo.getId());
		}
		catch (Throwable throwable)
		{
			Logger.d("IDFA fetch failed: " + throwable.getLocalizedMessage());

			return null;
		}

		return adInfo;
	}


	public static LocationState locationState(Context context)
	{
		LocationState state = LocationState.NEVER;

		final boolean fineLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		final boolean coarseLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		// Either foreground permission leaves NEVER. For example, coarse only without background
		// permission gives WHENINUSE on Android 10+ and ALWAYS on Android 9.
		if (fineLocationPermission || coarseLocationPermission) {
			state = LocationState.ALWAYS;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
				state = LocationState.WHENINUSE;
		}
		return state;
	}

	public static BluetoothState bluetoothState(final Context context)
	{
		return isBleAvailable(context) ? isEnabled(getBluetoothAdapter(context)) ? BluetoothState.ENABLED : BluetoothState.DISABLED : BluetoothState.UNAVAILABLE;
	}

	/**
	 * UNKNOWN below API 24 or without a NotificationManager. From API 26, ENABLED also needs the
	 * "ZenvebexAdv" channel to exist with an importance other than NONE.
	 */
	public static NotificationState notificationState(final Context context)
	{
        NotificationState state = NotificationState.UNKNOWN;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            state = NotificationState.DISABLED;
            if(notificationManager.areNotificationsEnabled())
            {
                state = NotificationState.ENABLED;
                // On API 26+ the channel check replaces the app-wide ENABLED, so a channel not yet
                // created reads as DISABLED.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NotificationUtils.CHANNEL_ID);
                    state = (notificationChannel != null && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE ? NotificationState.ENABLED : NotificationState.DISABLED);
                }
            }
        }

		return state;
	}

    /**
     * Unlike locationState, this ignores background permission.
     */
    public static boolean hasLocationPermissions (Context context){
        return ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION  ) == PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * Filled by getIDFA; limited mirrors the limit-ad-tracking flag.
	 */
	public static class AdInfo
	{
		private String id;
		private boolean limited;

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public boolean isLimited()
		{
			return limited;
		}

		public void setLimited(boolean limited)
		{
			this.limited = limited;
		}
	}
}
