// Stand-in for Google Maps' GoogleMap. No tiles are drawn; it keeps the map type, the
// my-location flag and the camera position, and a camera move ends with the camera-idle listener
// on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private CameraPosition position = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraIdleListener idleListener;

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public CameraPosition getCameraPosition() {
		return position;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		idleListener = listener;
	}

	public void animateCamera(CameraPosition update) {
		position = update;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (idleListener != null)
				idleListener.onCameraIdle();
		});
	}
}
