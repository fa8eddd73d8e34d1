/*
 * Drives the Authentication screen under Robolectric through two entry paths: opened with a
 * bundle, as from the live view, and opened from RemoteConfig's login row. Each test stores a
 * camera record with saveCamera and fills in account, password and name through enter. It then
 * checks both the app's preference store (cams) and the camera object returned by camera(). The
 * first test expects an accepted change to reach both and the back button to start HDViewer with
 * the new login. The second expects a refused entry to leave the account unchanged in both and to
 * start nothing.
 */
package com.lanvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonix.HDViewer;
import com.dialog.CustomDialog;
import com.norvevia.c2c.stub.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ez.see.R;

/** Authentication: a camera's login and name, changed on the camera and in the list. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest extends ConfigScreens {

	/**
	 * Sets all three fields before pressing the camera button, so whatever the screen acts on
	 * comes from these values.
	 */
	private static void enter(Authentication a, String acc, String pwd, String name) {
		((EditText) a.findViewById(R.id.npc_edit_acc)).setText(acc);
		((EditText) a.findViewById(R.id.npc_edit_pw)).setText(pwd);
		((EditText) a.findViewById(R.id.npc_edit_name)).setText(name);
		a.findViewById(R.id.npc_btn_cam).performClick();
	}

	@Test
	public void newLoginGoesToTheCameraAndTheListThenBackToTheLiveView() {
		// The camera must already be in the list, because the screen fills its fields from the
		// stored record, as the account check below shows.
		saveCamera("20000003", "root", "admin", "Back Yard");
		Bundle b = new Bundle(); // as HDViewer's default-login prompt opens it
		b.putString("CameraID", "20000003");
		b.putString("FromQR", "N");
		// FromLive is true here, which is the case where the back button below returns to HDViewer
		// with the login.
		b.putBoolean("FromLive", true);
		Authentication a = open(Authentication.class, b);
		// idle(0) runs the main looper's pending tasks, so the fields are filled before they are
		// read.
		idle(0);
		assertEquals("root", ((EditText) a.findViewById(R.id.npc_edit_acc)).getText().toString());
		enter(a, "owner7", "pw2024", "Back Yard 2");
		// awaitToast waits up to 15 s for the done toast before the stored values are checked.
		awaitToast(app.getString(R.string.done));
		assertEquals("owner7", cams.readACC("20000003"));
		assertEquals("pw2024", cams.readPW("20000003"));
		assertEquals("Back Yard 2", cams.readDvrName("20000003"));
		// The same ID read on the camera side must show the new account and name too, so the
		// change reached the camera and not only the local list.
		Camera c = camera("20000003");
		assertEquals("owner7", c.account);
		assertEquals("Back Yard 2", c.name);

		a.findViewById(R.id.nav_btn1).performClick();
		// The intent started by the back click carries the new login, not the one saved at the
		// start.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(HDViewer.class.getName(), i.getComponent().getClassName());
		assertEquals("owner7", i.getStringExtra("Account"));
		assertEquals("pw2024", i.getStringExtra("Password"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void invalidEntryFromRemoteConfigShowsTheDialogAndSendsNothing() {
		saveCamera("20000001", "admin", "1234", "Front Door");
		Bundle b = new Bundle();
		b.putString("CameraID", "20000001");
		RemoteConfig rc = open(RemoteConfig.class, b);
		// Waits for sMainFw to fill, which is the camera's first answer, before the row is used.
		waitFor(() -> !rc.sMainFw.isEmpty());
		rc.findViewById(R.id.config_txt_npc).performClick();
		// Replays the intent RemoteConfig started, so Authentication gets exactly the extras that
		// row sends.
		Authentication a = open(Authentication.class, shadowOf(rc).getNextStartedActivity()).get();
		idle(0);
		// An account containing a space, which the test expects to be refused with the
		// invalid-data dialog.
		enter(a, "new owner", "1234", "Front Door");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof CustomDialog);
		assertEquals(app.getString(R.string.invalid_data),
				((TextView) d.findViewById(R.id.dialog_body_text)).getText().toString());
		assertEquals("admin", camera("20000001").account);
		assertEquals("admin", cams.readACC("20000001"));
		waitFor(() -> !d.isShowing()); // gone after 3 s

		a.findViewById(R.id.nav_btn1).performClick();
		// Opened from RemoteConfig, the back button only finishes the screen and starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}
}
