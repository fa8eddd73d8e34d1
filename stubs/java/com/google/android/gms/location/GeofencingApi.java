// Stand-in for Google Play services' geofencing service. It keeps the added fences and their
// PendingIntent for the life of the phone (the real service outlives its clients). It follows the
// phone's position through the system LocationManager and fires a fence's PendingIntent with ENTER
// or EXIT when the phone crosses its circle; as the real service does for INITIAL_TRIGGER_ENTER, a
// fence added while the last known location lies inside it fires ENTER at once. Like the real
// service, it refuses an app without the fine-location permission with a SecurityException.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
	private final Map<String, Geofence> fences = new HashMap<>();
	private final Map<String, PendingIntent> intents = new HashMap<>();
	private final Map<String, Boolean> inside = new HashMap<>();
	private Context phone;

	public synchronized PendingResult<Status> addGeofences(GoogleApiClient client,
			GeofencingRequest request, PendingIntent pendingIntent) {
		// As Play services does, an app without the fine location permission is refused.
		if (client.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("ACCESS_FINE_LOCATION is not granted");
		Location here = LocationServices.FusedLocationApi.getLastLocation(client);
		watch(client.getContext());
		ArrayList<String> entered = new ArrayList<>();
		for (Geofence g : request.geofences) {
			// A fence with the same request ID replaces the earlier one.
			fences.put(g.requestId, g);
			intents.put(g.requestId, pendingIntent);
			inside.put(g.requestId, here != null && inside(here, g));
			if (inside.get(g.requestId) && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
					&& (g.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0
					&& g.expiresAt > SystemClock.elapsedRealtime())
				entered.add(g.requestId);
		}
		if (!entered.isEmpty())
			fire(client.getContext(), pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
		return new PendingResult<>(new Status(0));
	}

	public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
		for (String id : requestIds) {
			fences.remove(id);
			intents.remove(id);
			inside.remove(id);
		}
		return new PendingResult<>(new Status(0));
	}

	/**
	 * Starts following the phone's position. A new Application is a new phone here (the host
	 * makes one for each run), so its fences start empty.
	 */
	private void watch(Context ctx) {
		Context app = ctx.getApplicationContext();
		if (app == phone)
			return;
		((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
				LocationManager.PASSIVE_PROVIDER, 0, 0, this::moved, Looper.getMainLooper());
		phone = app;
		fences.clear();
		intents.clear();
		inside.clear();
	}

	private synchronized void moved(Location here) {
		for (Geofence g : new ArrayList<>(fences.values())) {
			boolean in = inside(here, g);
			if (Boolean.valueOf(in).equals(inside.put(g.requestId, in)))
				continue;
			int t = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
			if ((g.transitionTypes & t) != 0 && g.expiresAt > SystemClock.elapsedRealtime())
				fire(phone, intents.get(g.requestId), t, new ArrayList<>(Collections.singletonList(g.requestId)));
		}
	}

	private static boolean inside(Location here, Geofence g) {
		float[] dist = new float[1];
		Location.distanceBetween(here.getLatitude(), here.getLongitude(), g.latitude, g.longitude, dist);
		return dist[0] <= g.radius;
	}

	private static void fire(Context ctx, PendingIntent pi, int transition, ArrayList<String> ids) {
		Intent data = new Intent()
				.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
				.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids);
		try {
			pi.send(ctx, 0, data);
		} catch (PendingIntent.CanceledException e) {
			// The app cancelled the PendingIntent: nobody is left to tell.
		}
	}
}
