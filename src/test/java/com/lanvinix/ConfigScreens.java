package com.lanvinix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.stub.Camera;
import com.norvevia.c2c.stub.Cameras;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ez.see.R;
import ntil.application.NtilApplication;
import ntil.hikari.PrefManager;

/** What the remote-configuration tests share: the camera list, opening screens, waiting for the camera. */
abstract class ConfigScreens {

	final NtilApplication app = (NtilApplication) RuntimeEnvironment.getApplication();
	final PrefManager cams = new PrefManager(app, app.getString(R.string.name_sharepreferences));
	private final List<Activity> opened = new ArrayList<>();

	@Before
	public void freshCameras() {
		Cameras.reload();
	}

	/**
	 * The screens' listeners live on the app-wide C2C handle: take them off so no later test hears
	 * them, and put the cameras back as the data file has them.
	 */
	@After
	public void leaveScreens() throws Exception {
		for (Activity a : opened)
			for (Field f : a.getClass().getDeclaredFields())
				if (f.getType() == C2CListener.class) {
					f.setAccessible(true);
					app.removeC2CListener((C2CListener) f.get(a));
				}
		Cameras.reload();
	}

	/** The list's record of a camera, as AddCam saves it. */
	void saveCamera(String id, String acc, String pwd, String name) {
		cams.CreateData(new String[] { id, acc, pwd, name, "false", "" });
	}

	static Camera camera(String id) {
		return Cameras.get(id);
	}

	static Bundle extras(String id, boolean newFps, boolean siren) {
		Bundle b = new Bundle();
		b.putString("CameraID", id);
		b.putBoolean("NewFPS", newFps);
		b.putBoolean("HasSiren", siren);
		b.putBoolean("FromLive", false);
		return b;
	}

	<T extends Activity> ActivityController<T> open(Class<T> c, Intent i) {
		ActivityController<T> ctl = Robolectric.buildActivity(c, i.setClass(app, c)).setup();
		opened.add(ctl.get());
		return ctl;
	}

	<T extends Activity> T open(Class<T> c, Bundle extras) {
		return open(c, new Intent().putExtras(extras)).get();
	}

	/** Runs the main thread while the camera answers on the stand-in's threads (at most 15 s). */
	static void waitFor(BooleanSupplier ok) {
		for (long end = System.currentTimeMillis() + 15_000; !ok.getAsBoolean() && System.currentTimeMillis() < end;) {
			idle(10);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue(ok.getAsBoolean());
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the screen lay out and its spinners report their selections. */
	static void settle() {
		for (int i = 0; i < 10; i++)
			idle(20);
	}

	/** Waits for a toast with this text, then forgets the toasts shown so far. */
	static void awaitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}
}
