/*
 * Checks push handling on Robolectric. MainActivity starts GetTokenIntentService, and the token is
 * stored and sent to the cloud records of cameras with alerts on. A refreshed token is fetched
 * again. Data messages passed to MyFcmListenerService produce a notification, an alert log and a
 * blinking list row. Cameras.reload resets the cloud records before each test, and stored cameras
 * go into the shared preferences. Service work is driven by hand with buildService and
 * onHandleIntent. waitFor advances the main looper while asynchronous results arrive.
 */
package com.jalnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norvevia.c2c.stub.Cameras;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ez.see.R;
import ntil.hikari.MainActivity;
import ntil.hikari.PrefManager;

/**
 * The push token reaching the C2C cloud (its stand-in records each camera's push setting), and a
 * pushed alert reaching the user.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	final Application app = RuntimeEnvironment.getApplication();
	final PrefManager pref = new PrefManager(app, app.getString(R.string.name_sharepreferences));
	ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		Cameras.reload();
	}

	@After
	public void tearDown() {
		if (main != null)
			main.close();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs up to 100 rounds, each advancing looper time 50 ms and sleeping a real 50 ms. It
		// then asserts once more, so a timeout fails the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	void store(String cam, String name, String alerts) {
		// The fields are camera id, account, password, name, the alerts flag as "true" or "false",
		// and the default location.
		pref.CreateData(new String[] { cam, "admin", "1234", name, alerts, app.getString(R.string.def_location) });
	}

	MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class);
		return main.setup().get();
	}

	/** Firebase hands a data message to the app's messaging service. */
	void push(String msg) {
		Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", msg);
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(MyFcmListenerService.class, i).create().startCommand(0, 1);
	}

	@Test
	public void startGetsAStoresTheTokenAndTurnsPushOnForHdCamerasWithAlertsOn() throws Exception {
		store("20000002", "Garage", "false");
		store("10000001", "Gate DVR", "true");
		store("20000001", "Front Door", "true");
		startMain();
		// Starting MainActivity only queued the token service; Robolectric does not run started
		// services, so the test builds and runs it directly.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(GetTokenIntentService.class.getName(), i.getComponent().getClassName());
		GetTokenIntentService s = Robolectric.buildService(GetTokenIntentService.class, i).create().get();
		s.onHandleIntent(i);
		String token = CommonUtilities.getRegistrationToken(app);
		assertFalse(token.isEmpty());

		// The test waits until the cloud record of 20000001, which has alerts on, has push set.
		// 20000002 has alerts off and gets no token.
		waitFor(() -> Cameras.get("20000001").push);
		assertEquals(token, Cameras.get("20000001").pushToken);
		assertNull(Cameras.get("20000002").pushToken);
		// With a token stored, a later start neither fetches nor announces one.
		s.onHandleIntent(i);
		// Running the service again with a token stored must not broadcast REGISTRATION_COMPLETE a
		// second time, so the count stays 1.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(b -> app.getString(R.string.REGISTRATION_COMPLETE).equals(b.getAction())).count());
	}

	@Test
	public void aRefreshedTokenStartsTheTokenServiceAgainWhichStoresTheNewToken() {
		// An old token is stored first so the last check shows it was replaced.
		CommonUtilities.storeRegistrationToken(app, "old-token");
		Intent i = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
		Robolectric.buildService(MyInstanceIDListenerService.class, i).create().startCommand(0, 1);
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(GetTokenIntentService.class.getName(), s.getComponent().getClassName());
		Robolectric.buildService(GetTokenIntentService.class, s).create().get().onHandleIntent(s);
		assertEquals(FirebaseInstanceId.getInstance().getToken(), CommonUtilities.getRegistrationToken(app));
	}

	@Test
	public void anAlertForACameraWithAlertsOnIsShownLoggedOnceAndBlinksItsRowUntilOpened() throws Exception {
		store("20000001", "Front Door", "true");
		store("20000002", "Garage", "false");
		// MainActivity's first start makes the app's folder.
		File log = new File(Environment.getExternalStorageDirectory(), "EZ-SEE/AltLog.txt");
		log.getParentFile().mkdirs();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		push("20000002 Motion 10:00");
		push("29999999 Motion 10:00");
		// Alerts for a camera with alerts off and for an id that was never stored produce no
		// notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		String msg = "20000001 Motion 12:00", other = "20000001 Motion 12:05";
		// The pushes are msg, then a different message, then msg again. The log must end up
		// holding other then msg, each once.
		push(msg);
		push(other);
		push(msg);
		// The notification is titled with the app name, names the camera, quotes the message and
		// opens MainActivity.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.contains(app.getString(R.string.intruder_alt)) && text.contains("Front Door") && text.contains(msg));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		waitFor(() -> log.exists() && readLog(log).equals(other + "\n" + msg + "\n"));
		// Waiting and checking again makes sure no late write adds a third line.
		Thread.sleep(200);
		assertEquals(other + "\n" + msg + "\n", readLog(log));
		// The alert leaves the read flag unset until its row is opened.
		assertFalse(pref.getReaded());

		View row = ((ListView) startMain().findViewById(android.R.id.list)).getChildAt(0);
		// The first row's camera icon uses the blinking animation.
		assertEquals(R.drawable.blinking_anim, shadowOf(row.findViewById(R.id.img_hd).getBackground()).getCreatedFromResId());
		long t = SystemClock.uptimeMillis();
		// A down and an up touch on the name open the row, which marks the alert read.
		row.findViewById(R.id.txt_name).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.findViewById(R.id.txt_name).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(pref.getReaded());
	}

	static String readLog(File f) {
		// A read error yields an empty string, so waitFor keeps polling instead of throwing.
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
