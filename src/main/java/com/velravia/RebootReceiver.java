/*
 * After the device boots, rebuilds the geofences that the location screen had switched on.
 * onReceive scans every saved camera record, keeps those whose location field is marked added, and
 * starts GeofenceController only if there is at least one. When the Play services client connects,
 * onConnected adds each geofence, then disconnects and releases the controller.
 */
package com.velravia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import ez.see.R;

import java.util.ArrayList;
import java.util.List;

import ntil.hikari.PrefManager;

public class RebootReceiver extends BroadcastReceiver implements
		GeofenceController.GeofenceInterface {

	static final String TAG = "RebootReceiver";

	PrefManager prefMgr;

	List<String> geoList;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null && intent != null &&
			Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

			prefMgr = new PrefManager(context,
					context.getResources().getString(R.string.name_sharepreferences));

			geoList = new ArrayList<>();

			for (int i = 0; i < prefMgr.Count(); i++) {
				String[] _data = new String[prefMgr.getItemCount()];

				boolean gotData = prefMgr.ReadData(i, _data);

				// An empty location field means the camera has no saved place.
				if (gotData && !_data[5].equals("")) {
					String sLoc = _data[5];

					String[] arr = sLoc.split(":");

					boolean isAdded = Boolean.valueOf(arr[1]);

					if (isAdded) {
						// Stored as "cameraId:name:added:lat:long", for example
						// "cam1:Home:true:1.5:2.5", so onConnected finds the id at index 0 and the
						// coordinates at indices 3 and 4.
						geoList.add(String.format("%s:%s", _data[0], _data[5]));
					}
				}
			}

			if (geoList.size() > 0) {
				GeofenceController.getInstance().init(context, this);
			}
			else {
				// Null makes a later onConnected do nothing.
				geoList = null;
			}

			prefMgr = null;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// called once the Google Play services client has connected after boot
		if (geoList != null) {
			for (String s : geoList) {
				String[] arr = s.split(":");

				LatLng latLng = new LatLng(Double.valueOf(arr[3]), Double.valueOf(arr[4]));

				GeofenceController.getInstance().addGeofence(arr[0], latLng);
			}

			GeofenceController.getInstance().apiClientDisconnect();

			GeofenceController.getInstance().release();

			System.gc();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// try to reconnect
		GeofenceController.getInstance().apiClientConnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onResult(Status status) {
	}
}
