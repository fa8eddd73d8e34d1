package com.interface_helper;

/**
 * Touch events of the video view (GLViewHD) handed on to the screen that shows it.
 */
public interface ScreenEventHelper {
	void singleTap();

	void doubleTap();

	void zoomStart();

	void zoomStop();

	void setZoomProgress(float zoom);

	void zeroingTimer();
}
