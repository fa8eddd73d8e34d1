// Stand-in for Google Maps' CameraUpdateFactory. The stand-in map takes the new camera position
// itself as the update.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
	public static CameraPosition newCameraPosition(CameraPosition position) {
		return position;
	}
}
