/*
 * Keeps one shared instance per repository kind in static fields. Each getter creates the default
 * implementation on its first call, and each setter lets callers install a different
 * implementation.
 */
package com.zenvebex.proximity.repository;

import android.content.Context;

public class Repositories {

	private static TraceRepository traceRepository;

	private static RequestRepository requestRepository;

	private static BeaconareaRepository beaconareaRepository;

	private static BeaconProximityRepository beaconProximityRepository;

	/**
	 * The context is used only by the call that creates the instance. Later calls return the
	 * cached instance and ignore their argument.
	 */
	public static TraceRepository getTraceRepository(Context context) {
		if (traceRepository == null) {
			traceRepository = new SqliteTraceRepository(context);
		}
		return traceRepository;
	}

	/**
	 * The new instance applies to every later caller. Setting null makes the next getter build a
	 * fresh default.
	 */
	public static void setTraceRepository(TraceRepository traceRepository) {
		Repositories.traceRepository = traceRepository;
	}

	public static RequestRepository getRequestRepository(Context context) {
		if (requestRepository == null) {
			requestRepository = new RequestDbHelper(context);
		}
		return requestRepository;
	}

	public static void setRequestRepository(RequestRepository requestRepository) {
		Repositories.requestRepository = requestRepository;
	}

	public static BeaconareaRepository getBeaconareaRepository(Context context) {
		if (beaconareaRepository == null) {
			beaconareaRepository = new BeaconareaDbHelper(context);
		}
		return beaconareaRepository;
	}

	public static void setBeaconareaRepository(BeaconareaRepository beaconareaRepository) {
    Repositories.beaconareaRepository = beaconareaRepository;
  }

  public static BeaconProximityRepository getBeaconProximityRepository(Context context) {
		if (beaconProximityRepository == null) {
			beaconProximityRepository = new BeaconProximityDbHelper(context);
		}
		return beaconProximityRepository;
	}

	public static void setBeaconProximityRepository(BeaconProximityRepository beaconProximityRepository) {
    Repositories.beaconProximityRepository = beaconProximityRepository;
  }
}
