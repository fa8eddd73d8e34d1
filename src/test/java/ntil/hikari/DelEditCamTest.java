/*
 * Starts the delete and edit screens straight from intents and checks what they store and where
 * they go next. Cameras are seeded with store and read back through prefs, and each test closes
 * its activities in tearDown.
 */
package ntil.hikari;

import static ntil.hikari.MainActivityTest.app;
import static ntil.hikari.MainActivityTest.idle;
import static ntil.hikari.MainActivityTest.next;
import static ntil.hikari.MainActivityTest.prefs;
import static ntil.hikari.MainActivityTest.row;
import static ntil.hikari.MainActivityTest.start;
import static ntil.hikari.MainActivityTest.store;
import static ntil.hikari.MainActivityTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import ez.see.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The delete and edit screens, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class DelEditCamTest {

	@After
	public void tearDown() {
		new MainActivityTest().tearDown();
	}

	@Test
	public void delCamDeletesTheMarkedRowsAndReturnsToTheList() {
		// Three cameras, which appear as rows 0 to 2 in stored order.
		store("20000001|admin|1234|Front Door|false", "10000001|admin|admin|Gate DVR|false",
				"20000002|admin|5678|Garage|false");
		DelCam del = start(DelCam.class, new Intent(app(), DelCam.class));
		// Each touch-up on a row's image button toggles its mark. Rows 0, 1 and 2 are marked, then
		// row 1 is unmarked again, so done deletes the first and third and keeps 10000001.
		for (int i : new int[] { 0, 1, 2, 1 }) {
			touch(row(del, i).findViewById(R.id.xml_viewer_listview_image_button), MotionEvent.ACTION_UP);
			idle(10);
		}
		del.findViewById(R.id.done_btn).performClick();

		assertEquals(1, prefs().Count());
		assertEquals("admin", prefs().readPW("10000001"));
		// An id that was deleted reads back as an empty password.
		assertEquals("", prefs().readPW("20000001"));
		assertEquals(MainActivity.class.getName(), next(del).getComponent().getClassName());
		assertTrue(del.isFinishing());
	}

	@Test
	public void editCamSavesAValidLoginAndRefusesAnInvalidOne() {
		store("20000001|admin|1234|Front Door|true");
		// The edit screen receives every stored field as an extra; the location extra must come
		// back unchanged on save.
		Intent edit = new Intent(app(), EditCam.class).putExtra("CameraID", "20000001").putExtra("Account", "admin")
				.putExtra("Password", "1234").putExtra("Describe", "Front Door").putExtra("Profile", "true")
				.putExtra("Location", "Home:true:25.0:121.5");
		EditCam cam = start(EditCam.class, edit);
		assertEquals("20000001", ((TextView) cam.findViewById(R.id.edit_edittext_id)).getText().toString());
		EditText acc = cam.findViewById(R.id.edit_edittext_acc), pw = cam.findViewById(R.id.edit_edittext_pw);

		// A hyphen in the account is refused, as on the add screen, and the stored account stays
		// as it was.
		acc.setText("ad-min");
		cam.findViewById(R.id.edit_save).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.invalid_data),
				((TextView) d.findViewById(R.id.dialog_body_text)).getText().toString());
		assertFalse(cam.isFinishing());
		assertEquals("admin", prefs().readACC("20000001"));
		d.dismiss(); // else its 3 s timer dismisses it in a later test

		// A valid login replaces the account and password in the one stored entry while keeping
		// the name, the notification flag and the location.
		acc.setText("root");
		pw.setText("5678");
		cam.findViewById(R.id.edit_save).performClick();
		String[] saved = new String[6];
		prefs().ReadData(0, saved);
		assertArrayEquals(new String[] { "20000001", "root", "5678", "Front Door", "true", "Home:true:25.0:121.5" }, saved);
		assertEquals(MainActivity.class.getName(), next(cam).getComponent().getClassName());
		assertTrue(cam.isFinishing());
	}
}
