/*
 * Covers RemoteConfig, the configuration screen that reads a camera's settings when opened and
 * offers rows for parameters, date and time, schedule, format and reset. openConfig opens it with
 * only a CameraID, and readConfig also waits for sMainFw, which the tests treat as the sign that
 * the first read was answered. setLogin changes the camera's password partway through a test so
 * the camera starts ignoring or accepting requests. The schedule tests drive the dialog's grid by
 * view tags through cell and tap. confirm presses a row and then the positive button of the alert
 * it raises.
 */
package com.lanvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beltatro.DateTimeDialog;
import com.beltatro.Schadule;
import com.norvevia.c2c.stub.Camera;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ez.see.R;
import ntil.hikari.MainActivity;

/** RemoteConfig (the configure button of an HD camera's row) and what it does itself. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest extends ConfigScreens {

	/** Opened as MainActivity's configure button does. */
	private ActivityController<RemoteConfig> openConfig(String id) {
		Bundle b = new Bundle();
		b.putString("CameraID", id);
		return open(RemoteConfig.class, new Intent().putExtras(b));
	}

	private RemoteConfig readConfig(String id) {
		RemoteConfig rc = openConfig(id).get();
		waitFor(() -> !rc.sMainFw.isEmpty());
		return rc;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void setLogin(Camera cam, String pwd) {
		// Changes the password under the camera object's own lock, because other threads answer
		// requests for this camera while the test runs.
		synchronized (cam) {
			cam.password = pwd;
		}
	}

	@Test
	public void readsTheCameraUntilItAnswersThenTheRowsComeAlive() throws Exception {
		saveCamera("20000001", "admin", "1234", "Front Door");
		setLogin(camera("20000001"), "not-yet"); // the camera ignores the first requests
		RemoteConfig rc = openConfig("20000001").get();
		View win = rc.getWindow().getDecorView();
		// A real sleep lets the first requests be sent and ignored; idle then runs whatever the
		// main thread has queued.
		Thread.sleep(500);
		idle(10);
		// Until an answer comes, the firmware row still shows only its title.
		assertEquals(app.getString(R.string.fw_title), text(win, R.id.config_txt_fw));
		rc.findViewById(R.id.config_txt_params).performClick();
		// Before the first read is answered, the parameters row starts nothing.
		assertNull(shadowOf(rc).getNextStartedActivity());

		setLogin(camera("20000001"), "1234"); // the request is sent again until it is answered
		// Once the password matches, a resent request is answered and the firmware row shows both
		// versions.
		waitFor(() -> text(win, R.id.config_txt_fw).contains("4.3.3.1"));
		assertTrue(text(win, R.id.config_txt_fw).contains("1.2.0.6"));
		rc.findViewById(R.id.config_txt_params).performClick();
		Intent next = shadowOf(rc).getNextStartedActivity();
		assertEquals(ParametersSetting.class.getName(), next.getComponent().getClassName());
		assertEquals("20000001", next.getStringExtra("CameraID"));
		assertTrue(next.getBooleanExtra("NewFPS", false));
		assertTrue(next.getBooleanExtra("HasSiren", false));
	}

	@Test
	public void dateAndTimeGoToTheCameraAndComeBackOnTheNextRead() {
		saveCamera("20000002", "admin", "5678", "Garage");
		ActivityController<RemoteConfig> ctl = openConfig("20000002");
		RemoteConfig rc = ctl.get();
		waitFor(() -> !rc.sMainFw.isEmpty());
		rc.findViewById(R.id.config_txt_date).performClick();
		// DateTimeDialog is opened from the intent RemoteConfig started, so it sees the same
		// extras.
		DateTimeDialog d = open(DateTimeDialog.class, shadowOf(rc).getNextStartedActivity()).get();
		turn(d.findViewById(R.id.date_time_date_picker), 2031, 12, 9);
		turn(d.findViewById(R.id.date_time_time_picker), 8, 5, 30);
		// Confirming closes the dialog and sends the chosen date and time, and the done toast
		// marks the camera's answer.
		d.findViewById(R.id.date_time_btn_con).performClick();
		assertTrue(d.isFinishing());
		awaitToast(app.getString(R.string.done));

		// Restarting and resuming the screen makes it read the camera again.
		ctl.pause().stop().restart().resume(); // back on the screen, which reads the camera again
		// Only the text up to the minute is matched here, because the seconds move as the camera's
		// clock runs.
		waitFor(() -> rc.sDateTime.startsWith("2031120908"));
		long drift = Duration.between(LocalDateTime.of(2031, 12, 9, 8, 5, 30),
				LocalDateTime.parse(rc.sDateTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))).getSeconds();
		assertTrue(Math.abs(drift) < 60); // the camera's clock has run on since
		rc.findViewById(R.id.nav_btn1).performClick(); // ends the resending task too
	}

	/** Turns the wheels of a DatePicker or TimePicker to these values, as the user's fling ends. */
	private static void turn(ViewGroup picker, int... values) {
		// Each child of the picker is taken as one wheel, in the order of values: year, month,
		// day, or hour, minute, second.
		for (int k = 0; k < values.length; k++) {
			NumberPicker np = (NumberPicker) picker.getChildAt(k);
			// NumberPicker.setValue does not notify listeners, so the next line reports the change
			// to the picker itself, which must implement OnValueChangeListener.
			np.setValue(values[k]);
			((NumberPicker.OnValueChangeListener) picker).onValueChange(np, 0, values[k]);
		}
	}

	@Test
	public void scheduleIsReadIntoTheGridCycledAndWrittenBack() {
		saveCamera("20000001", "admin", "1234", "Front Door");
		RemoteConfig rc = readConfig("20000001");
		rc.findViewById(R.id.config_txt_sch).performClick();
		View grid = ShadowDialog.getLatestDialog().findViewById(R.id.schedule_table_layout);
		waitFor(() -> "C".equals(cell(grid, "9"))); // normal board mode: continuous all week
		tap(grid, "Col:0"); // the corner cycles the whole week
		// One corner tap turns every cell from C to M, and a second turns them to none.
		assertEquals("M", cell(grid, "100"));
		tap(grid, "Col:0");
		assertEquals("-", cell(grid, "100"));
		tap(grid, "Col:3"); // a day
		tap(grid, "Row:5"); // an hour of every day
		tap(grid, "1"); // one cell, twice: none, continuous, motion
		tap(grid, "1");
		// After the column and row taps, cell 1 needs two more taps to reach M, while cell 43 (in
		// the tapped row or column) stays C and cell 2 stays empty.
		assertEquals("M", cell(grid, "1"));
		assertEquals("C", cell(grid, "43"));
		assertEquals("-", cell(grid, "2"));
		ShadowDialog.getLatestDialog().findViewById(R.id.schedule_btn_conf).performClick();
		awaitToast(app.getString(R.string.done));
		String other = "000400000000";
		// The stored string must match exactly, as seven twelve-character groups that differ only
		// where a single cell or the tapped column was set.
		assertEquals("020400000000" + other + "555555555555" + other + other + other + other,
				camera("20000001").scheduleNormal);

		// A second RemoteConfig reads the schedule back from the camera, so its grid shows what
		// was stored, not the first dialog's state.
		RemoteConfig again = readConfig("20000001");
		again.findViewById(R.id.config_txt_sch).performClick();
		View grid2 = ShadowDialog.getLatestDialog().findViewById(R.id.schedule_table_layout);
		waitFor(() -> "M".equals(cell(grid2, "1")));
		assertEquals("-", cell(grid2, "2"));
		assertEquals("C", cell(grid2, "43"));
		assertEquals("C", cell(grid2, "47"));
	}

	@Test
	public void pirBoardUsesThePirScheduleAndItsLabels() {
		saveCamera("20000002", "admin", "5678", "Garage");
		camera("20000002").params = "01020200001B"; // board mode 1: PIR
		RemoteConfig rc = readConfig("20000002");
		rc.findViewById(R.id.config_txt_sch).performClick();
		View grid = ShadowDialog.getLatestDialog().findViewById(R.id.schedule_table_layout);
		waitFor(() -> "C".equals(cell(grid, "9"))); // the PIR schedule: motion all week, labelled C
		tap(grid, "1"); // motion -> none -> PIR
		tap(grid, "1");
		assertEquals("P", cell(grid, "1"));
		ShadowDialog.getLatestDialog().findViewById(R.id.schedule_btn_conf).performClick();
		awaitToast(app.getString(R.string.done));
		// The write goes to schedulePir and not to scheduleNormal: 84 characters, all A except the
		// second.
		assertEquals("A9" + "A".repeat(82), camera("20000002").schedulePir);
	}

	private static String cell(View grid, String tag) {
		return ((TextView) grid.findViewWithTag(tag)).getText().toString();
	}

	private static void tap(View grid, String tag) {
		// idle lets whatever the click posted run before the cell is read.
		grid.findViewWithTag(tag).performClick();
		idle(10);
	}

	private static void confirm(RemoteConfig rc, int row) {
		rc.findViewById(row).performClick();
		// Accepts the confirmation alert, and idle(0) runs what the acceptance posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void formatIsStartedThenReportedDone() {
		saveCamera("20000001", "admin", "1234", "Front Door");
		RemoteConfig rc = readConfig("20000001");
		confirm(rc, R.id.config_txt_format);
		// A dialog stays up while the camera formats.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		awaitToast(app.getString(R.string.done)); // polled every 6 s until the camera has finished
	}

	@Test
	public void formatThatNeverStartsFailsAfterAMinute() {
		saveCamera("20000003", "root", "admin", "Back Yard");
		RemoteConfig rc = readConfig("20000003");
		setLogin(camera("20000003"), "elsewhere"); // from now on the camera answers nothing
		confirm(rc, R.id.config_txt_format);
		// After 59 s of virtual time there is still no toast.
		idle(59_000);
		assertNull(ShadowToast.getTextOfLatestToast());
		// At 60 s the screen gives up, shows failed and closes its dialog.
		idle(1_000);
		assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void formatThatNeverReportsItsEndFailsAfterAMinute() {
		saveCamera("20000001", "admin", "1234", "Front Door");
		RemoteConfig rc = readConfig("20000001");
		confirm(rc, R.id.config_txt_format);
		// isFmtReceived shows the camera acknowledged the format. Only then does the camera go
		// silent, so the failure tested is a missing end report.
		waitFor(() -> rc.isFmtReceived);
		setLogin(camera("20000001"), "elsewhere"); // the camera took the format, then answers nothing
		idle(60_000);
		awaitToast(app.getString(R.string.failed));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void resetPutsTheCameraBackToItsDefaults() {
		saveCamera("20000002", "admin", "5678", "Garage");
		// Set before the screen opens, so the reset has something to put back to 01.
		camera("20000002").ext.put("01", "04"); // sensitivity changed earlier
		RemoteConfig rc = readConfig("20000002");
		confirm(rc, R.id.config_txt_reset_default);
		awaitToast(app.getString(R.string.done));
		assertEquals("01", camera("20000002").ext.get("01"));
	}

	@Test
	public void exitReturnsToTheList() {
		saveCamera("20000002", "admin", "5678", "Garage");
		RemoteConfig rc = readConfig("20000002");
		rc.findViewById(R.id.nav_btn1).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(rc).getNextStartedActivity().getComponent().getClassName());
		assertTrue(rc.isFinishing());
	}

	@Test
	public void scheduleTableScreenShowsTheWeek() throws Exception {
		// getActivityInfo throws NameNotFoundException when Schadule is not declared in the
		// manifest, so this line itself is the check.
		app.getPackageManager().getActivityInfo(new ComponentName(app, Schadule.class), 0); // declared
		Schadule s = Robolectric.buildActivity(Schadule.class).setup().get();
		TableLayout t = s.findViewById(R.id.sch_table_layout);
		// 25 rows, one header and 24 hours, with the last row labelled 23 as checked below.
		assertEquals(25, t.getChildCount());
		// Day labels use consecutive IDs from sch_text_bar, with Mon at +1 and Sun at +7.
		assertEquals("Mon", text(s.getWindow().getDecorView(), R.id.sch_text_bar + 1));
		assertEquals("Sun", text(s.getWindow().getDecorView(), R.id.sch_text_bar + 7));
		assertEquals("23", ((TextView) ((TableRow) t.getChildAt(24)).getChildAt(0)).getText().toString());
	}
}
