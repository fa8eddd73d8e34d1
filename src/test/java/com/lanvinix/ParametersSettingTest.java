/*
 * Tests ParametersSetting, the screen that loads a camera's parameters into eight spinners and
 * writes them back with its Set button. read opens the screen with the extras RemoteConfig would
 * pass, waits for isGetDone and lets the spinners settle. positions then snapshots every selection
 * in SPINNERS order. The tests cover a full read, change, write and read-again cycle, a write that
 * gets no answer, and a reply that arrives after the screen went to the background and came back.
 */
package com.lanvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ez.see.R;

/** ParametersSetting: the camera's parameters in spinners, written back with Set. */
@RunWith(RobolectricTestRunner.class)
public class ParametersSettingTest extends ConfigScreens {

	/**
	 * The order of this array fixes the order of the position arrays compared in the tests.
	 */
	private static final int[] SPINNERS = { R.id.cam_set_sp_frame, R.id.cam_set_sp_resolution, R.id.cam_set_sp_pir,
			R.id.cam_set_sp_motion, R.id.cam_set_sp_storage, R.id.cam_set_sp_led, R.id.cam_set_sp_mic,
			R.id.cam_set_sp_bzer };

	/** Opened as RemoteConfig's parameters row does for a 4.3.3 camera. */
	private ParametersSetting read(String id) {
		ParametersSetting ps = open(ParametersSetting.class, extras(id, true, true));
		// isGetDone turns true once the parameters have arrived, and settle then lets the spinners
		// report, so positions reads settled values.
		waitFor(() -> ps.isGetDone);
		settle();
		return ps;
	}

	private static int[] positions(ParametersSetting ps) {
		int[] p = new int[SPINNERS.length];
		for (int i = 0; i < p.length; i++)
			p[i] = ((Spinner) ps.findViewById(SPINNERS[i])).getSelectedItemPosition();
		return p;
	}

	private static void pick(ParametersSetting ps, int spinner, int position) {
		((Spinner) ps.findViewById(spinner)).setSelection(position);
	}

	@Test
	public void spinnersShowTheCameraAndSetWritesThemBack() {
		saveCamera("20000001", "admin", "1234", "Front Door");
		ParametersSetting ps = read("20000001");
		// 01 03 01 00 01 0B: 15 fps, HD, motion 1, normal board (PIR greyed), flags buzzer/mic/LED/storage 1011
		assertArrayEquals(new int[] { 1, 2, 0, 2, 2, 2, 1, 2 }, positions(ps));
		assertFalse(ps.findViewById(R.id.cam_set_sp_pir).isEnabled());

		pick(ps, R.id.cam_set_sp_resolution, 1); // D1
		pick(ps, R.id.cam_set_sp_motion, 1);
		pick(ps, R.id.cam_set_sp_led, 1); // off
		// Lets the three new selections reach the screen before Set is pressed.
		settle();
		ps.findViewById(R.id.cam_set_btn_setall).performClick();
		awaitToast(app.getString(R.string.done));
		// The camera's stored params string now holds what Set sent.
		assertEquals("010202000009", camera("20000001").params);

		// A fresh read shows the camera kept the change: only the resolution, motion and LED
		// positions (indexes 1, 3 and 5) differ from the first read.
		assertArrayEquals(new int[] { 1, 1, 0, 1, 2, 1, 1, 2 }, positions(read("20000001")));
	}

	@Test
	public void setWithNoAnswerFailsAfterThirtySeconds() {
		saveCamera("20000002", "admin", "wrong", "Garage"); // a login the camera does not take
		ActivityController<ParametersSetting> ctl = open(ParametersSetting.class,
				new Intent().putExtras(extras("20000002", true, false)));
		ctl.get().findViewById(R.id.cam_set_btn_setall).performClick();
		// This advances the looper's virtual clock by 29 s. Resending still runs, and the latest
		// toast is still the getting_f one.
		idle(29_000);
		assertEquals(app.getString(R.string.getting_f), ShadowToast.getTextOfLatestToast());
		// One more second reaches 30 s. The failed toast shows, the wait dialog is closed, and the
		// camera's params keep their old value.
		idle(1_000);
		assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("01020200000B", camera("20000002").params);
		ctl.pause().stop().destroy(); // ends the resending task
	}

	@Test
	public void leftWhileReadingAndBackTheLateReplyEndsTheWait() {
		saveCamera("20000002", "admin", "wrong", "Garage"); // the screen's own requests go unanswered
		ActivityController<ParametersSetting> ctl = open(ParametersSetting.class,
				new Intent().putExtras(extras("20000002", true, false)));
		// Kept from before leaving, so the test can check that this same dialog closes once the
		// late reply lands.
		Dialog wait = ShadowDialog.getLatestDialog();
		ctl.pause().stop().restart().resume(); // Home, and back while the screen still waits
		// the camera's reply to the request comes now, after the return
		app.CPlatformSendProtocolCommand("20000002@relay.example", "admin", "5678", "TalitorCMD_GetALL_PARAM");
		Spinner res = ctl.get().findViewById(R.id.cam_set_sp_resolution);
		// Resolution position 1 shows that the reply was applied after the return.
		waitFor(() -> res.getSelectedItemPosition() == 1); // D1
		assertFalse(wait.isShowing());
		ctl.pause().stop().destroy();
	}
}
