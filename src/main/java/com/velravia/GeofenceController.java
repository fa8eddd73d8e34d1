package com.velravia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One shared instance owns a single GoogleApiClient. init must run before geofences are added or
 * removed. Connection callbacks are passed on to the interface given to init.
 */
public class GeofenceController
		  implements GoogleApiClient.ConnectionCallbacks,
		  GoogleApiClient.OnConnectionFailedListener,
		  ResultCallback<Status>
{
	public interface GeofenceInterface {
	    void onConnected(Bundle bundle);
	    void onConnectionSuspended(int cause);
	    void onConnectionFailed(ConnectionResult connectionResult);
	    void onResult(Status status);
	}

	private static GeofenceController 	INSTANCE;
	private Context 					context;
	GeofenceInterface 					geofenceInterface;
	protected ArrayList<Geofence>		mGeofenceList;
	private PendingIntent				mGeofencePendingIntent;
	protected GoogleApiClient 			mGoogleApiClient;

	/**
	 * Not synchronized; the first caller creates the instance.
	 */
	public static GeofenceController getInstance() {
		if (INSTANCE == null)
			INSTANCE = new GeofenceController();
		return INSTANCE;
   	}

    /**
     * Calling init again discards the earlier geofence list, disconnects the old client and
     * builds a new one.
     */
    public void init(Context context, GeofenceInterface geoInterface) {
        apiClientDisconnect();
    	this.context = context;
        this.geofenceInterface = geoInterface;

		// Empty list for storing geofences.
        mGeofenceList = new ArrayList<>();

		// Initially set the PendingIntent used in addGeofences() and removeGeofences()
		// to null.
        mGeofencePendingIntent = null;

		// Kick off the request to build GoogleApiClient.
        buildGoogleApiClient();
        apiClientConnect();
    }

    /**
     * After release, init must run again: add and delete do nothing while the client is null.
     */
    public void release() {
        context = null;
        geofenceInterface = null;
        apiClientDisconnect();
        System.gc();
    }

    public void apiClientConnect() {
	    // Need to call connect()
        if (mGoogleApiClient != null)
			mGoogleApiClient.connect();
    }

    public void apiClientDisconnect() {
        // Also cancels a connection attempt still under way, so its onConnected never comes.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        // Dropped even when it was never connected, so apiClientConnect does nothing until init
        // builds a new client.
        mGoogleApiClient = null;
    }

	/**
	 * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
	 * Also specifies how the geofence notifications are initially triggered.
	 */
	private GeofencingRequest getGeofencingRequest() {
		GeofencingRequest.Builder	builder = new GeofencingRequest.Builder();

		// The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
		// GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
		// is already inside that geofence.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

		// Add the geofences to be monitored by geofencing service.
		builder.addGeofences(mGeofenceList);

		// Return a GeofencingRequest.
		return builder.build();
	}

	/**
	 * Gets a PendingIntent to send with the request to add or remove Geofences.
	 */
	private PendingIntent getGeofencePendingIntent() {
		// Reuse the PendingIntent if we already have it.
		if (mGeofencePendingIntent != null)
			return mGeofencePendingIntent;

		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for every add
		// request.
		Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);

		mGeofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return mGeofencePendingIntent;
	}

	/**
	 * Builds a GoogleApiClient with the location services API.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
  	}

	/**
	 * Forwarded unchanged to the interface passed to init.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		geofenceInterface.onConnected(bundle);
    }

	@Override
	public void onConnectionSuspended(int cause) {
		geofenceInterface.onConnectionSuspended(cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		geofenceInterface.onConnectionFailed(connectionResult);
	}

	public void addGeofence(String reqId, LatLng latLng) {
		// Calls made while disconnected are dropped; the geofence is not queued for later.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// The list keeps every geofence added since init, and each request sends the whole
			// list again. A geofence with the same request ID replaces the earlier one in the
			// location service.
			mGeofenceList.add(new Geofence.Builder().setRequestId(reqId)
							  .setCircularRegion(latLng.latitude, latLng.longitude, GeofenceConstants.GEOFENCE_RADIUS)
							  .setExpirationDuration(Geofence.NEVER_EXPIRE)
							  .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
							  .build());
			try {
			    LocationServices.GeofencingApi.addGeofences(mGoogleApiClient,
                           getGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this);
			} catch (SecurityException securityException) {
				// Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
				// The geofence was not registered: it leaves the list and the caller is told.
				mGeofenceList.remove(mGeofenceList.size() - 1);
				onResult(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
			}
		}
	}

	public void delGeofence(String reqId) {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				List<String> requestIds = new ArrayList<String>();
				// Removal is by request ID, from the location service and from mGeofenceList, so
				// the next addGeofence does not send it again.
				requestIds.add(reqId);
				for (Iterator<Geofence> it = mGeofenceList.iterator(); it.hasNext(); )
					if (it.next().getRequestId().equals(reqId))
						it.remove();
				LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, requestIds);
				System.gc();
		}
	}

	/**
	 * Forwarded to the interface passed to init, unless release has dropped it.
	 */
	@Override
	public void onResult(Status status) {
		if (geofenceInterface != null)
			geofenceInterface.onResult(status);
	}

}
