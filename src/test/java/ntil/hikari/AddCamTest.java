/*
 * Drives the add-camera screen under Robolectric through the helpers shared from MainActivityTest:
 * start builds and sets up an activity and records its controller, next pops the intent an
 * activity last started, and prefs reads the stored camera list. The tests type ids and logins
 * into the form, scan a QR image they generate themselves, and go through the camera permission
 * request. They also check how the dialog helper replaces and shapes its dialogs. Each test ends
 * by closing every activity it started.
 */
package ntil.hikari;

import static ntil.hikari.MainActivityTest.app;
import static ntil.hikari.MainActivityTest.idle;
import static ntil.hikari.MainActivityTest.next;
import static ntil.hikari.MainActivityTest.prefs;
import static ntil.hikari.MainActivityTest.row;
import static ntil.hikari.MainActivityTest.start;
import static ntil.hikari.MainActivityTest.startMain;
import static ntil.hikari.MainActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dialog.DialogMgmt;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jwetherell.quick_response_code.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ez.see.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Adding a camera by typing its id and login, or by scanning its QR code. */
@RunWith(RobolectricTestRunner.class)
public class AddCamTest {

	@After
	public void tearDown() {
		// The controller list is static on MainActivityTest, so a fresh instance's tearDown closes
		// the activities started in these tests too.
		new MainActivityTest().tearDown();
	}

	/**
	 * Fills the three fields and presses save. The caller then reads the outcome from the latest
	 * dialog, from whether the screen is finishing, or from the stored preferences.
	 */
	static void type(AddCam add, String id, String user, String pw) {
		((EditText) add.findViewById(R.id.settings_account_edittext_uid)).setText(id);
		((EditText) add.findViewById(R.id.settings_account_edittext_loginid)).setText(user);
		((EditText) add.findViewById(R.id.settings_account_edittext_password)).setText(pw);
		add.findViewById(R.id.nav_btn2).performClick();
	}

	@Test
	public void savesAValidCameraRefusesInvalidDataAndUpdatesTheSameId() {
		MainActivity main = startMain();
		// The add screen is reached from the list's first navigation button, so it is started with
		// the very intent the list sent.
		main.findViewById(R.id.nav_btn1).performClick();
		AddCam add = start(AddCam.class, next(main));

		Dialog last = null;
		// Each bad row breaks one field: an empty password, a seven-digit id, and an account with
		// a hyphen. Each must show the invalid-data dialog, keep the screen open and store
		// nothing.
		for (String[] bad : new String[][] { { "20000001", "admin", "" }, { "2000001", "admin", "1234" },
				{ "20000001", "ad-min", "1234" } }) {
			type(add, bad[0], bad[1], bad[2]);
			Dialog d = ShadowDialog.getLatestDialog();
			// A different dialog each round proves each refusal opened its own dialog rather than
			// leaving the previous one showing.
			assertNotSame(last, d);
			assertTrue(d.isShowing());
			assertEquals(app().getString(R.string.invalid_data),
					((TextView) d.findViewById(R.id.dialog_body_text)).getText().toString());
			assertFalse(add.isFinishing());
			assertEquals(0, prefs().Count());
			last = d;
		}

		// A valid entry closes the screen and stores six fields, with the name "Camera",
		// notification "false" and the default location filled in.
		type(add, "20000001", "admin", "1234");
		assertTrue(add.isFinishing());
		String[] saved = new String[6];
		prefs().ReadData(0, saved);
		assertArrayEquals(new String[] { "20000001", "admin", "1234", "Camera", "false",
				app().getString(R.string.def_location) }, saved);
		// Reopening the list through the intent the add screen sent shows the new row as the id
		// and name on two lines.
		main = start(MainActivity.class, next(add));
		assertEquals("20000001\nCamera", text(row(main, 0), R.id.txt_name));

		main.findViewById(R.id.nav_btn1).performClick();
		// Saving the same id again with a new login overwrites that entry: the count stays 1 and
		// the account and password read back as the new ones.
		type(start(AddCam.class, next(main)), "20000001", "root", "5678");
		assertEquals(1, prefs().Count());
		assertEquals("root", prefs().readACC("20000001"));
		assertEquals("5678", prefs().readPW("20000001"));
	}

	@Test
	public void scannedCodeComesBackAsTheId() throws Exception {
		// With the camera permission granted up front, the scan button leads straight to the
		// capture screen.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		// The code is drawn black on white into a 200 by 200 PNG named qr_camera.png in the cache
		// directory. The capture screen started below must finish at once and hand back the id it
		// holds.
		BitMatrix m = new QRCodeWriter().encode("20000003", BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		ImageIO.write(img, "png", new File(app().getCacheDir(), "qr_camera.png"));

		AddCam add = start(AddCam.class, new Intent(app(), AddCam.class));
		add.findViewById(R.id.add_cam_qr_scan).performClick();
		// Lets 300 ms of main-looper time pass so delayed work from the click can run before the
		// started intent is read.
		idle(300);
		Intent scan = next(add);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		CaptureActivity capture = start(CaptureActivity.class, scan);
		assertTrue(capture.isFinishing());
		// The intent the capture screen sends reopens the add screen, whose id field must then
		// hold the decoded id.
		add = start(AddCam.class, next(capture));
		assertEquals("20000003",
				((EditText) add.findViewById(R.id.settings_account_edittext_uid)).getText().toString());
	}

	@Test
	public void otherExtrasLeaveTheIdEmptyAndAScanAfterADenialAsksForTheCameraAgain() {
		// A CameraID extra, as the edit screen takes it, leaves the id field here empty.
		AddCam add = start(AddCam.class, new Intent(app(), AddCam.class).putExtra("CameraID", "20000001"));
		assertEquals("", ((EditText) add.findViewById(R.id.settings_account_edittext_uid)).getText().toString());

		// Marking the camera permission as needing a rationale makes the scan click yield a
		// permission request rather than the capture screen.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		add.findViewById(R.id.add_cam_qr_scan).performClick();
		idle(300);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(add).getAction());
		ShadowActivity.PermissionsRequest req = shadowOf(add).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, req.requestedPermissions);
		// Answering the request with a grant goes on to the capture screen without another click.
		add.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		idle(300);
		assertEquals(CaptureActivity.class.getName(), next(add).getComponent().getClassName());
	}

	@Test
	public void aNewDialogReplacesTheShownOneAndTheUntitledAlertHasNoCancelButton() throws Exception {
		// The dialog helper works on any activity; the add screen only serves as its host.
		DialogMgmt dm = new DialogMgmt(start(AddCam.class, new Intent(app(), AddCam.class)));
		// The second argument is how long the dialog stays, in ms, judging by the timing checks
		// below: 1000 here, 3000 for the next.
		dm.showCustomDialog(1, 1000, "");
		Dialog first = ShadowDialog.getLatestDialog();
		Thread.sleep(500);
		// Showing a second dialog must dismiss the first at once.
		dm.showCustomDialog(1, 3000, "");
		Dialog second = ShadowDialog.getLatestDialog();
		assertFalse(first.isShowing());
		Thread.sleep(1000); // past the first dialog's time
		// At 1500 ms the first dialog's 1000 ms timer has passed. The second must still show, so
		// that old timer did not close the newer dialog.
		idle(10);
		assertTrue(second.isShowing());
		// Dismissing here stops the second dialog's 3000 ms timer from acting during a later test.
		dm.dismissCustomDialog();

		dm.showAlertDialogWithTitle("Title", "one", null, null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// An alert shown without a title must hide its negative button.
		dm.showAlertDialog("two", null);
		assertEquals(View.GONE,
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}
}
