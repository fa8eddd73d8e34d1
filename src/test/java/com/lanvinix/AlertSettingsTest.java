package com.lanvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.jalnelin.CommonUtilities;
import com.norvevia.c2c.stub.Camera;
import com.velravia.Proximity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ez.see.R;

/** AlertSettings: the camera's alert states, its push setting at the cloud, and the way to Proximity. */
@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest extends ConfigScreens {

	private AlertSettings open(String id, boolean siren) {
		return open(AlertSettings.class, extras(id, true, siren));
	}

	@Test
	public void showsTheCameraAndSirenAndSensitivityChangesReachIt() {
		saveCamera("20000001", "admin", "1234", "Front Door");
		saveCamera("20000002", "admin", "5678", "Garage");
		Camera front = camera("20000001");
		front.ext.put("05", "03"); // its siren is on
		AlertSettings a = open("20000001", true); // firmware 4.3.3: a siren row instead of sensitivity
		assertEquals(View.GONE, a.findViewById(R.id.alt_rl_sensitivity).getVisibility());
		ToggleButton siren = a.findViewById(R.id.alt_toggle_siren);
		waitFor(siren::isChecked);
		// intrusion is on while this camera's alerts are off: it is turned off
		waitFor(() -> "00".equals(front.ext.get("06")));
		settle();
		siren.performClick();
		awaitToast(app.getString(R.string.done));
		waitFor(() -> "02".equals(front.ext.get("05")));
		a.findViewById(R.id.nav_btn1).performClick();
		assertTrue(a.isFinishing());

		AlertSettings b = open("20000002", false);
		Spinner sen = b.findViewById(R.id.alt_sp_motion);
		waitFor(() -> Integer.valueOf(2).equals(sen.getTag())); // level 01
		assertEquals(2, sen.getSelectedItemPosition());
		sen.setSelection(4);
		awaitToast(app.getString(R.string.done));
		assertEquals("03", camera("20000002").ext.get("01"));
		assertEquals("02", front.ext.get("01"));
	}

	@Test
	public void alertSwitchSetsPushAtTheCloudAndOpensProximity() throws InterruptedException {
		CommonUtilities.storeRegistrationToken(app, "token-1");
		saveCamera("20000002", "admin", "5678", "Garage");
		AlertSettings a = open("20000002", false);
		View arrow = a.findViewById(R.id.alt_img_arrow);
		assertFalse(arrow.isClickable());
		a.findViewById(R.id.alt_toggle_btn).performClick();
		awaitToast(app.getString(R.string.done));
		assertEquals("true", cams.readNotification("20000002"));
		Camera c = camera("20000002");
		assertTrue(c.push);
		assertEquals("token-1", c.pushToken);

		assertTrue(arrow.isClickable());
		arrow.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Proximity.class.getName(), i.getComponent().getClassName());
		assertEquals("20000002", i.getStringExtra("CameraID"));
		assertEquals("admin", i.getStringExtra("Account"));
		assertEquals("5678", i.getStringExtra("Password"));
		assertEquals("Garage", i.getStringExtra("Describe"));
		assertEquals("true", i.getStringExtra("Profile"));

		// Left with Back, a screen takes no later setup answer, e.g. the list's on a delete.
		saveCamera("20000003", "root", "wrong", "Back Yard"); // a login the camera does not take: no reads
		ActivityController<AlertSettings> left = open(AlertSettings.class, new Intent().putExtras(extras("20000003", false, false)));
		left.get().onBackPressed();
		left.pause().stop().destroy();
		app.CPlatformSetNotification("20000002@talitor.norvevia.net", 0);
		waitFor(() -> !c.push);
		Thread.sleep(200); // the answer reaches the listeners just after the camera takes it
		idle(10);
	}

	@Test
	public void alertSwitchRevertsOnCloudErrorAndWithoutTokenSendsNothing() {
		CommonUtilities.storeRegistrationToken(app, "token-1");
		saveCamera("29999999", "admin", "0000", "Gone"); // the cloud does not know it
		AlertSettings a = open("29999999", false);
		ToggleButton alt = a.findViewById(R.id.alt_toggle_btn);
		alt.performClick();
		awaitToast(app.getString(R.string.failed));
		assertFalse(alt.isChecked());
		assertEquals("false", cams.readNotification("29999999"));

		CommonUtilities.storeRegistrationToken(app, "");
		saveCamera("20000002", "admin", "5678", "Garage");
		AlertSettings b = open("20000002", false);
		ToggleButton alt2 = b.findViewById(R.id.alt_toggle_btn);
		waitFor(() -> !b.isAltSwOn); // the camera's states are read: intrusion off
		alt2.performClick();
		idle(15_000);
		assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(alt2.isChecked());
		assertNull(camera("20000002").pushToken);
	}
}
