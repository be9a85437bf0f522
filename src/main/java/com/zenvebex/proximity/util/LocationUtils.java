/*
 * Decides whether a new Location fix should replace the current one, by age, accuracy and
 * provider.
 */
package com.zenvebex.proximity.util;

import android.location.Location;

public final class LocationUtils
{
	private LocationUtils() { }

	/**
	 * A null currentLocation always loses. A fix over two minutes newer wins, and one over two
	 * minutes older loses. Otherwise the fix wins if it is more accurate, newer and not less
	 * accurate, or newer from the same provider and at most 200 m worse. Example: 30 s newer, 150
	 * m worse, same provider gives true.
	 */
	public static boolean isBetterLocation(Location location, Location currentLocation)
	{
		if(currentLocation == null)
			return true;

		final long timeDelta = location.getTime() - currentLocation.getTime();

		final boolean isSignificantlyNewer      = timeDelta > (1000L * 60L * 2L);
		final boolean isSignificantlyOlder      = timeDelta < -(1000L * 60L * 2L);
		final boolean isNewer                   = timeDelta > 0;
		final int accuracyDelta                 = (int) (location.getAccuracy() - currentLocation.getAccuracy());
		final boolean isLessAccurate            = accuracyDelta > 0;
		final boolean isMoreAccurate            = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		final boolean isFromSameProvider        = providersEqual(location.getProvider(), currentLocation.getProvider());

		if(location != null && currentLocation != null)
		{
			if(isSignificantlyNewer)
				return true;
			else if(isSignificantlyOlder)
				return false;
		}

		if(isMoreAccurate)
			return true;
		else if(isNewer && !isLessAccurate)
			return true;
		else if(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			return true;

		return false;
	}

	/**
	 * Two null providers count as the same.
	 */
	private static boolean providersEqual(String provider1, String provider2)
	{
		if(provider1 == null)
			return provider2 == null;

		return provider1.equals(provider2);
	}
}
