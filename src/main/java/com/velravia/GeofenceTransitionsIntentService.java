package com.velravia;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by the geofencing PendingIntent of GeofenceController; passes the event on to
 * GeofenceReceiver, which reads it and acts on it.
 */
public class GeofenceTransitionsIntentService extends IntentService {

	public GeofenceTransitionsIntentService() {
		super("GeofenceTransitionsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
			sendBroadcast(new Intent(intent).setClass(this, GeofenceReceiver.class));
	}
}
