/*
 * Holds shared geofence values: the circle radius in meters given to each geofence, and the
 * action, category and extra strings used in geofence broadcast intents.
 */
package com.velravia;

public final class GeofenceConstants
{
	public static final float	GEOFENCE_RADIUS = 100.0f;    // 100 meters
	public static String		ACTION_RECEIVE_GEOFENCE = "geofence_receive";
	public static String		CATEGORY_LOCATION_SERVICES = "location_services";
	public static String		GEOFENCE_ID_DELIMITER = "id_delimiter";
	public static String		ACTION_GEOFENCE_TRANSITION = "geofence_transition";
	public static String 		ACTION_GEOFENCE_ERROR = "geofence_error";
	public static String		EXTRA_GEOFENCE_STATUS = "geofence_status";
}
