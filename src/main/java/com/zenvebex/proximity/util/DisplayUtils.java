/*
 * Reads the default display's size and density through WindowManager: real full-screen values from
 * API 17, app-visible values before. Density and inches share getDisplayMetrics and return 0
 * without a WindowManager; getScreenResolution returns a 0,0 Point in that case.
 */
package com.zenvebex.proximity.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public final class DisplayUtils
{
	private DisplayUtils() { }

	@TargetApi(16)
	private static DisplayMetrics getDisplayMetrics(Context context)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if(windowManager == null)
			return null;

		Display display = windowManager.getDefaultDisplay();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			display.getRealMetrics(displayMetrics);
		else
			display.getMetrics(displayMetrics);

		return displayMetrics;
	}

	public static float getScreenDensity(Context context)
	{
		DisplayMetrics displayMetrics = getDisplayMetrics(context);
		if(displayMetrics != null)
			return displayMetrics.density;

		return 0.0F;
	}

	/**
	 * Gives the diagonal from pixels over physical dpi, rounded to one decimal. Example: 1080 px
	 * and 1920 px at 420 dpi give sqrt(2.571² + 4.571²) ≈ 5.245, which rounds to 5.2.
	 */
	public static double getScreenInches(Context context)
	{
		DisplayMetrics displayMetrics = getDisplayMetrics(context);
		if(displayMetrics != null)
		{
			double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0D);
			double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0D);

			return Math.round(Math.sqrt(x + y) * 10.0D) / 10.0D;
		}

		return 0.0D;
	}

	public static String getScreenResolutionDescription(Context context)
	{
		Point point = getScreenResolution(context);
		// Locale.US keeps ASCII digits whatever the device language; the output is width,height,
		// such as 1080,1920.
		return String.format(Locale.US, "%s,%s", point.x, point.y);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(17)
	public static Point getScreenResolution(Context context)
	{
		Point point = new Point();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if(windowManager != null)
		{
			Display display = windowManager.getDefaultDisplay();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				display.getRealSize(point);
			else
				display.getSize(point);
		}

		return point;
	}
}
