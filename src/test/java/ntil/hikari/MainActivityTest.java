/*
 * Checks the camera list screen under Robolectric and holds the helpers the other test classes
 * import. store and prefs use the same named preferences as the app. start builds an activity,
 * runs its setup, idles the main looper for 100 ms and keeps the controller so tearDown can close
 * every one after each test. setUp reloads Cameras before each test here. The tests read what the
 * list's start sets off: registration, online marks, push state and log files, waiting for the
 * slower ones with await.
 */
package ntil.hikari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonix.HDViewer;
import com.cynonix.M15Viewer;
import com.jalnelin.CommonUtilities;
import com.lanvinix.RemoteConfig;
import com.norvevia.c2c.stub.C2CCloud;
import com.norvevia.c2c.stub.Cameras;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import ez.see.R;

import ntil.application.CamOnlineStatus;
import ntil.application.NtilApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The camera list: the start, its rows, the online mark, deleting, opening a camera, leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Controllers of every activity opened through start, shared across the test classes. tearDown
	 * closes and clears them so activities from one test do not outlive it.
	 */
	static final List<ActivityController<?>> started = new ArrayList<>();

	static NtilApplication app() {
		return (NtilApplication) RuntimeEnvironment.getApplication();
	}

	/** Stores cameras as AddCam does: "id|account|password|name|notification" each. */
	static void store(String... cams) {
		// Each entry becomes six fields, the sixth always the default location string. For example
		// "a|b|c|d|e" stores a, b, c, d, e and that default. The pipe is escaped because split
		// takes a regular expression.
		PrefManager pm = new PrefManager(app(), app().getString(R.string.name_sharepreferences));
		for (String c : cams) {
			String[] f = c.split("\\|");
			pm.CreateData(new String[] { f[0], f[1], f[2], f[3], f[4], app().getString(R.string.def_location) });
		}
	}

	static PrefManager prefs() {
		return new PrefManager(app(), app().getString(R.string.name_sharepreferences));
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		started.add(c);
		// setup takes the activity through create, start and resume; the 100 ms idle then runs
		// work those steps posted before the test reads views.
		T a = c.setup().get();
		idle(100);
		return a;
	}

	static MainActivity startMain() {
		return start(MainActivity.class, new Intent(app(), MainActivity.class));
	}

	static void idle(long ms) {
		// The main looper is paused under Robolectric, so tasks run only when it is advanced, and
		// only those due within the given span run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds, for at most 15 s of real time. */
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of a 50 ms real sleep plus 50 ms of looper time. The sleeps let
		// background threads progress, and the looper time applies the results they post. The
		// final assert fails the test if the condition never held.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	static View row(Activity a, int i) {
		// The index counts the rows laid out now, which in these tests match the stored order from
		// the top.
		return ((ListView) a.findViewById(android.R.id.list)).getChildAt(i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event at (1, 1), with down time and event time both set to now.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	static Intent next(Activity a) {
		// Pops the oldest started intent not yet read, so successive calls walk through later
		// starts and end with null.
		return shadowOf(a).getNextStartedActivity();
	}

	@Before
	public void setUp() {
		// Tests below change Cameras state, such as a push flag, so it is reloaded before each
		// test.
		Cameras.reload();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : started)
			c.close();
		started.clear();
	}

	@Test
	public void startRegistersAndListsTheStoredCameras() throws Exception {
		store("20000001|admin|1234|Front Door|false", "10000001|admin|admin|Gate DVR|false");
		// A snapshot saved as EZ-SEE/<id>.jpg in external storage becomes that row's picture; its
		// 16 px width is checked below.
		File pic = new File(Environment.getExternalStorageDirectory(), "EZ-SEE/20000001.jpg");
		pic.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", pic);

		MainActivity main = startMain();

		// Starting the list registers an account whose name begins with EZ-SEE and ends with the
		// postfix string, stores it with its password, and reports it to C2CCloud.
		String id = app().getSharedPreferences(app().getString(R.string.app_sharepreferences), Context.MODE_PRIVATE)
				.getString(PrefKey.PREF_REG_ACC, "");
		String pwd = app().getSharedPreferences(app().getString(R.string.app_sharepreferences), Context.MODE_PRIVATE)
				.getString(PrefKey.PREF_REG_PWD, "");
		assertTrue(id, id.startsWith("EZ-SEE") && id.endsWith(app().getString(R.string.TALITOR_UID_POSTFIX)));
		assertEquals(app().getC2CHandle().getRegistrationPassword(id), pwd);
		assertEquals(id, C2CCloud.registeredAccount());

		// Rows keep the stored order, so row 0 is 20000001 and row 1 is 10000001.
		View hd = row(main, 0), m15 = row(main, 1);
		assertEquals("20000001\nFront Door", text(hd, R.id.txt_name));
		assertEquals("10000001\nGate DVR", text(m15, R.id.txt_name));
		BitmapDrawable shot = (BitmapDrawable) hd.findViewById(R.id.img_pic).getBackground();
		assertEquals(16, shot.getBitmap().getWidth());
		assertEquals(R.drawable.m15_pic, shadowOf(m15.findViewById(R.id.img_pic).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.hd, shadowOf(hd.findViewById(R.id.img_hd).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_configure,
				shadowOf(hd.findViewById(R.id.btn_configure).getBackground()).getCreatedFromResId());
		assertFalse(m15.findViewById(R.id.img_hd).getBackground() instanceof BitmapDrawable);
		// An M15 row has no configure button to show.
		ImageButton conf = m15.findViewById(R.id.btn_configure);
		assertEquals(0, ((ColorDrawable) conf.getBackground()).getColor());
		assertNull(conf.getDrawable());
	}

	@Test
	public void onlineCameraIsMarkedOnceItAnswers() throws Exception {
		// 20000002 is linked to no router, so it answers its status with "00"
		store("20000001|admin|1234|Front Door|false", "20000002|admin|5678|Garage|false");
		MainActivity main = startMain();

		// Waits until the first row shows the online text; the second row's status stays empty.
		await(() -> text(row(main, 0), R.id.txt_online_status).equals(app().getString(R.string.online)));
		assertEquals("", text(row(main, 1), R.id.txt_online_status));
	}

	@Test
	public void heldPressDeletesTheCameraAndTurnsItsPushOff() throws Exception {
		store("20000001|admin|1234|Front Door|true", "10000001|admin|admin|Gate DVR|false");
		// A stored token and a set push flag on the camera give the delete something to turn off
		// for that id.
		CommonUtilities.storeRegistrationToken(app(), "token-1");
		Cameras.get("20000001").push = true;
		MainActivity main = startMain();
		// Waiting until the camera is online lets the test check that the delete also removes it
		// from the online set.
		await(() -> CamOnlineStatus.onlineIDs.contains("20000001"));

		View r = row(main, 0);
		touch(r.findViewById(R.id.txt_name), MotionEvent.ACTION_DOWN);
		// A press held for 1100 ms without release brings up the row's delete view.
		idle(1100);
		assertEquals(View.VISIBLE, r.findViewById(R.id.view_delete).getVisibility());
		r.findViewById(R.id.view_delete).performClick();
		idle(100);

		assertEquals(1, prefs().Count());
		assertEquals("", prefs().readACC("20000001"));
		assertFalse(CamOnlineStatus.onlineIDs.contains("20000001"));
		assertEquals(1, main.getListAdapter().getCount());
		// Push is turned off asynchronously, hence the wait instead of a plain assert.
		await(() -> !Cameras.get("20000001").push);
	}

	@Test
	public void tappingARowOpensItsViewerAndConfigureOpensRemoteConfig() {
		store("20000001|admin|1234|Front Door|false", "10000001|guest|1234|Shop DVR|false");
		// A snapshot count of 3 is passed on to the M15 viewer as the Pics extra.
		prefs().SaveSnapPics("3");

		MainActivity main = startMain();
		// A down followed by an up on a row opens that camera's viewer and finishes the list.
		touch(row(main, 0).findViewById(R.id.txt_name), MotionEvent.ACTION_DOWN);
		touch(row(main, 0).findViewById(R.id.txt_name), MotionEvent.ACTION_UP);
		idle(10);
		Intent i = next(main);
		assertEquals(HDViewer.class.getName(), i.getComponent().getClassName());
		assertEquals("20000001", i.getStringExtra("CameraID"));
		assertEquals("admin", i.getStringExtra("Account"));
		assertEquals("1234", i.getStringExtra("Password"));
		assertTrue(main.isFinishing());

		// A new list is started because opening a viewer finished the previous one.
		main = startMain();
		touch(row(main, 1).findViewById(R.id.img_pic), MotionEvent.ACTION_DOWN);
		touch(row(main, 1).findViewById(R.id.img_pic), MotionEvent.ACTION_UP);
		idle(10);
		i = next(main);
		assertEquals(M15Viewer.class.getName(), i.getComponent().getClassName());
		// The M15 viewer takes differently named extras and also the server name and port from
		// resources.
		assertEquals("10000001", i.getStringExtra("CamID"));
		assertEquals("guest", i.getStringExtra("ACC"));
		assertEquals(app().getString(R.string.sip_server_name), i.getStringExtra("ServerURL"));
		assertEquals(Integer.parseInt(app().getString(R.string.sip_server_port)), i.getIntExtra("ProxyPort", 0));
		assertEquals("3", i.getStringExtra("Pics"));

		main = startMain();
		row(main, 0).findViewById(R.id.btn_configure).performClick();
		idle(10);
		i = next(main);
		assertEquals(RemoteConfig.class.getName(), i.getComponent().getClassName());
		assertEquals("20000001", i.getStringExtra("CameraID"));
	}

	@Test
	public void backTwiceWithinTwoSecondsClosesAndLogFilesExist() throws Exception {
		// With write access granted before start, the list creates both log files under EZ-SEE.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = startMain();
		File dir = new File(Environment.getExternalStorageDirectory(), "EZ-SEE");
		await(() -> new File(dir, "log.txt").exists() && new File(dir, "AltLog.txt").exists());

		// The first back press shows the exit toast. A press 2100 ms later counts as a new first
		// press. One 1000 ms after that closes the list without starting any other screen.
		main.onBackPressed();
		assertEquals(app().getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		idle(2100);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		idle(1000);
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertNull(next(main));
	}

	@Test
	public void firstStartAsksForWriteAccessAndMakesTheLogFilesOnceGranted() throws Exception {
		MainActivity main = startMain();
		// Without the permission, starting the list requests it. Granting it and reporting the
		// result must lead to both log files being made.
		ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
		shadowOf(app()).grantPermissions(req.requestedPermissions);
		main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(PackageManager.PERMISSION_GRANTED, app().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		File dir = new File(Environment.getExternalStorageDirectory(), "EZ-SEE");
		await(() -> new File(dir, "log.txt").exists() && new File(dir, "AltLog.txt").exists());
	}
}
