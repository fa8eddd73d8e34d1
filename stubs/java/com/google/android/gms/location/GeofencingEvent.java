// Stand-in for Google Play services' GeofencingEvent: reads the transition and the triggering
// fences that the stand-in geofencing service (GeofencingApi) put into the intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
	static final String EXTRA_TRANSITION = "gms.geofence.transition";
	static final String EXTRA_IDS = "gms.geofence.ids";

	private final int transition;
	private final List<Geofence> triggering = new ArrayList<>();

	private GeofencingEvent(Intent intent) {
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
		if (ids != null)
			for (String id : ids)
				triggering.add(new Geofence.Builder().setRequestId(id).build());
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	/**
	 * An intent that carries no transition is not a geofencing event.
	 */
	public boolean hasError() {
		return transition == -1;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggering;
	}
}
