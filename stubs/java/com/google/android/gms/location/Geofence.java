// Stand-in for Google Play services' Geofence: a circular region with an ID, built by Builder.
package com.google.android.gms.location;

import android.os.SystemClock;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final int GEOFENCE_TRANSITION_DWELL = 4;
	public static final long NEVER_EXPIRE = -1L;

	final String requestId;
	final double latitude, longitude;
	final float radius;
	final int transitionTypes;
	/** elapsedRealtime at which the fence expires. */
	final long expiresAt;

	private Geofence(Builder b) {
		requestId = b.requestId;
		latitude = b.latitude;
		longitude = b.longitude;
		radius = b.radius;
		transitionTypes = b.transitionTypes;
		expiresAt = b.duration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + b.duration;
	}

	public String getRequestId() {
		return requestId;
	}

	public static final class Builder {
		private String requestId;
		private double latitude, longitude;
		private float radius;
		private int transitionTypes;
		private long duration = NEVER_EXPIRE;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			duration = durationMillis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Builds with any field unset, unlike Play services, whose build throws
		 * IllegalArgumentException when the request ID, region, transition types or expiration is
		 * not set.
		 */
		public Geofence build() {
			return new Geofence(this);
		}
	}
}
