/*
 * Opens each entry of the list's menu, an item dialog behind the second navigation button, by
 * position: 0 general settings, 1 Wi-Fi setup, 2 alarm record, 3 about. The tests check what the
 * settings screen saves and refuses, which cameras the Wi-Fi chooser offers and when it opens
 * setup, how the alarm log is shown and cleared, and what the about dialog shows.
 */
package ntil.hikari;

import static ntil.hikari.MainActivityTest.app;
import static ntil.hikari.MainActivityTest.idle;
import static ntil.hikari.MainActivityTest.next;
import static ntil.hikari.MainActivityTest.prefs;
import static ntil.hikari.MainActivityTest.start;
import static ntil.hikari.MainActivityTest.startMain;
import static ntil.hikari.MainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.zennora.WiFiSetup;

import java.io.File;
import java.nio.file.Files;

import ez.see.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The list's menu: general settings, Wi-Fi setup, alarm record and about. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@After
	public void tearDown() {
		new MainActivityTest().tearDown();
	}

	/**
	 * Opens the menu, picks the item at the given position from the alert it shows, then runs
	 * posted work.
	 */
	static void menu(MainActivity main, int item) {
		main.findViewById(R.id.nav_btn2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(10);
	}

	static String alert() {
		// The message of the most recent alert dialog, as a plain string.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void generalSettingsSaveTheNumberAndABoundedSnapshotCount() {
		MainActivity main = startMain();
		menu(main, 0);
		Params params = start(Params.class, next(main));
		EditText phone = params.findViewById(R.id.params_edit_p), snap = params.findViewById(R.id.params_edit_s);
		phone.setText("0912345678");
		snap.setText("3");
		// Saving stores the number and the snapshot count, then starts the list.
		params.findViewById(R.id.nav_btn2).performClick();
		assertEquals("0912345678", prefs().ReadEmergCall());
		assertEquals("3", prefs().ReadSnapPics());
		assertEquals(MainActivity.class.getName(), next(params).getComponent().getClassName());

		params = start(Params.class, new Intent(app(), Params.class));
		phone = params.findViewById(R.id.params_edit_p);
		snap = params.findViewById(R.id.params_edit_s);
		assertEquals("3", snap.getText().toString());
		// Each case is the typed count, the value the field is reset to, and the message shown. A
		// 7 becomes 5 with the maximum message, and a 0 becomes 1 with the minimum one.
		String[][] cases = { { "7", "5", app().getString(R.string.max_5) }, { "0", "1", app().getString(R.string.min_1) } };
		for (String[] c : cases) {
			phone.setText("09" + c[0]);
			snap.setText(c[0]);
			params.findViewById(R.id.nav_btn2).performClick();
			assertEquals(c[1], snap.getText().toString());
			assertEquals(c[2], alert());
			// The out-of-range count is not saved, yet the number typed alongside it is, and the
			// screen stays open.
			assertEquals("3", prefs().ReadSnapPics());
			assertEquals("09" + c[0], prefs().ReadEmergCall());
			assertFalse(params.isFinishing());
		}
	}

	@Test
	public void wifiSetupOffersTheHdCamerasAndOpensOnlyTheOneConnected() {
		// Of the three stored cameras, the chooser is checked to hold two entries, the first being
		// "20000001: Front Door", so 10000001 is left out.
		store("20000001|admin|1234|Front Door|false", "10000001|admin|admin|Gate DVR|false",
				"20000002|root|5678|Garage|false");
		MainActivity main = startMain();
		WifiManager wm = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The phone is reported as connected to the network named EZ-SEE_20000002.
		shadowOf(info).setSSID("EZ-SEE_20000002");
		shadowOf(wm).setConnectionInfo(info);

		menu(main, 1);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, shadowOf(chooser).getAdapter().getCount());
		assertEquals("20000001: Front Door", shadowOf(chooser).getAdapter().getItem(0));
		// Picking a camera other than the connected one shows the connect-to-camera message and
		// starts nothing.
		shadowOf(chooser).clickOnItem(0);
		assertEquals(app().getString(R.string.cnct_to_cam), alert());
		assertFalse(main.isFinishing());

		menu(main, 1);
		// Item 1 is 20000002, the connected camera, so setup opens with its stored login.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent i = next(main);
		assertEquals(WiFiSetup.class.getName(), i.getComponent().getClassName());
		assertEquals("20000002", i.getStringExtra("CameraID"));
		assertEquals("root", i.getStringExtra("Account"));
		assertEquals("5678", i.getStringExtra("Password"));
	}

	@Test
	public void alarmRecordShowsTwentyFiveLinesAndClearEmptiesTheFile() throws Exception {
		store("20000001|admin|1234|Front Door|false");
		File log = new File(Environment.getExternalStorageDirectory(), "EZ-SEE/AltLog.txt");
		log.getParentFile().mkdirs();
		// Thirty lines, alarm 1 to alarm 30, of which the dialog must show only the first 25.
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 30; i++)
			lines.append("alarm ").append(i).append('\n');
		Files.write(log.toPath(), lines.toString().getBytes());

		MainActivity main = startMain();
		menu(main, 2);
		Dialog record = ShadowDialog.getLatestDialog();
		String shown = ((TextView) record.findViewById(R.id.alarm_record_txt_content)).getText().toString();
		assertEquals(25, shown.split("\n").length);
		assertTrue(shown.startsWith("alarm 1\n") && shown.endsWith("alarm 25\n"));

		// Clear truncates the file to zero bytes and closes the dialog.
		record.findViewById(R.id.alarm_record_btn_clear).performClick();
		assertEquals(0, log.length());
		assertFalse(record.isShowing());
	}

	@Test
	public void aboutShowsTheVersionAndTheRegistrationIdWithoutPostfix() throws Exception {
		MainActivity main = startMain();
		menu(main, 3);
		// The registration id ends with the postfix. The about text shows the version line, then
		// the id with that postfix cut off.
		String id = main.getRegId();
		String postfix = app().getString(R.string.TALITOR_UID_POSTFIX);
		assertTrue(id.endsWith(postfix));
		TextView txt = ShadowDialog.getLatestDialog().findViewById(R.id.about_txt);
		assertEquals(app().getString(R.string.version)
				+ app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName + "\n"
				+ app().getString(R.string.app_id) + id.substring(0, id.length() - postfix.length()),
				txt.getText().toString());
	}
}
