/*
 * Exercises the Proximity screen and `GeofenceController` through Robolectric's location, service,
 * notification and dialog shadows, with camera records written straight into `PrefManager`. The
 * location field of a record reads `name:flag:lat:lng`. Tests click the screen's buttons, move the
 * simulated phone, or run the service that a fence transition started. They then check the stored
 * record, the views, which fence services start, and camera parameters in the `Cameras` registry.
 * Camera commands finish off the main thread, so results are polled with `waitFor`.
 */
package com.velravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.stub.Cameras;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import ez.see.R;
import ntil.application.NtilApplication;
import ntil.hikari.PrefManager;

/**
 * Proximity's home location and geofence, and the arming and disarming the fence's transitions
 * bring (the stand-in cameras: 20000001 admin/1234 intrusion 01 siren 02; 20000002 admin/5678
 * intrusion 00; 20000003 root/admin siren 03).
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityTest {
	/**
	 * The fence flag is false, and the coordinates equal the phone position set in `setUp`, so a
	 * fence built from this record starts with the phone inside it.
	 */
	static final String HOME = "Home:false:25.033:121.5654";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened on the preferences name the app uses, so records stored here are the ones Proximity
	 * reads.
	 */
	final PrefManager pref = new PrefManager(app, app.getString(R.string.name_sharepreferences));
	/**
	 * Lets tests set the last known fix and simulate movement, which is what makes fence
	 * transitions fire.
	 */
	final ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

	@Before
	public void setUp() {
		Cameras.reload();
		// Needed for the switch to take effect; the last test denies it to show the switch then
		// stays off.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A screen opened for a record with no saved location centres on this fix.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(25.033, 121.5654));
	}

	static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Makes up to 100 rounds. Each round advances the main looper by 50 ms of fake time and sleeps
	 * 50 ms of real time, so worker threads can finish. That is about 5 s at most, after which the
	 * final assertion fails.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	static String ext(String cam, String param) {
		// Reads one extension parameter of the registry camera, by the keys the tests use, "06"
		// and "05".
		return Cameras.get(cam).ext.get(param);
	}

	void store(String cam, String acc, String pw, String alerts, String loc) {
		// The array order is id, account, password, description, alerts flag, location; the
		// description is "Cam " plus the id.
		pref.CreateData(new String[] { cam, acc, pw, "Cam " + cam, alerts, loc });
	}

	/**
	 * Holds the last opened controller, so a test can later drive its lifecycle through pause,
	 * restart and destroy.
	 */
	ActivityController<Proximity> screen;

	/** The intent of AlertSettings' location arrow, for a stored camera. */
	Intent intent(String cam) {
		// Every extra is read back from preferences, so the intent reflects whatever `store`
		// wrote.
		return new Intent(app, Proximity.class).putExtra("CameraID", cam).putExtra("Account", pref.readACC(cam))
				.putExtra("Password", pref.readPW(cam)).putExtra("Describe", pref.readDvrName(cam))
				.putExtra("Profile", pref.readNotification(cam)).putExtra("Location", pref.readLocation(cam));
	}

	/** Opens Proximity as AlertSettings' location arrow does, for a stored camera. */
	Proximity open(String cam) {
		// `setup()` runs create through resume. The idle that follows lets the posted map and
		// location-client callbacks run.
		screen = Robolectric.buildActivity(Proximity.class, intent(cam)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	/** The system runs the service the fence's PendingIntent started; it hands the event on. */
	Intent deliverTransition() {
		// A fence's `PendingIntent` shows up as a started service. This takes the oldest one and
		// fails unless it targets `GeofenceTransitionsIntentService`.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(GeofenceTransitionsIntentService.class.getName(), i.getComponent().getClassName());
		// Robolectric only records started services, so the service is built and `onHandleIntent`
		// is called by hand.
		Robolectric.buildService(GeofenceTransitionsIntentService.class, i).create().get().onHandleIntent(i);
		shadowOf(Looper.getMainLooper()).idle();
		return i;
	}

	@Test
	public void openCentresOnTheSavedOrThePhonesLocationShowsTheAddressAndReadsIntrusion() throws Exception {
		store("20000002", "admin", "5678", "true", "");
		Proximity p = open("20000002");
		// Saved location is empty, so the centre is the phone's last fix, compared within 1e-9
		// degrees.
		assertEquals(25.033, p.mMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(121.5654, p.mMap.getCameraPosition().target.longitude, 1e-9);
		// This host has no geocoding backend: the lookup at the centre finds no address.
		assertEquals(app.getString(R.string.no_address), p.txtAddr.getText().toString());
		// Camera 20000002 reports intrusion 00, so the alert switch must settle off once the
		// camera's answer arrives.
		waitFor(() -> !p.isAlertSwOn);

		// A saved location wins over the phone's position: the map centres on 24.5, not 25.033.
		store("20000001", "admin", "1234", "true", "Park:false:24.5:120.5");
		Proximity q = open("20000001");
		assertEquals(24.5, q.mMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(app.getString(R.string.area) + "Park", q.txtAdded.getText().toString());
		assertEquals(View.VISIBLE, q.btnDel.getVisibility());
	}

	@Test
	public void addNamesTheLocationAndRefusesANameWithAColon() {
		store("20000002", "admin", "5678", "true", "");
		Proximity p = open("20000002");
		// The first name contains a colon, the record's separator, so it must leave the record
		// empty. The second name is accepted.
		for (String name : new String[] { "Ho:me", "Home" }) {
			p.btnAdd.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText(name);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (name.contains(":"))
				assertEquals("", pref.readLocation("20000002"));
		}
		// The accepted name is saved with flag false and the phone's coordinates: "Home" +
		// ":false:" + "25.033" + ":" + "121.5654" equals `HOME`.
		assertEquals(HOME, pref.readLocation("20000002"));
		assertEquals(app.getString(R.string.area) + "Home", p.txtAdded.getText().toString());
		assertEquals(View.GONE, p.btnAdd.getVisibility());
		// Once a location exists, the fence switch becomes usable and the add button hides.
		assertTrue(p.toggleBtn.isClickable());
	}

	@Test
	public void switchRegistersA100mFenceAndOffRemovesItAndTurnsIntrusionOn() throws Exception {
		store("20000002", "admin", "5678", "true", HOME);
		// The phone 89 m north of the saved point: inside the fence.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(25.0338, 121.5654));
		Proximity p = open("20000002");
		// Turning the switch on rewrites the flag to true and registers the fence. The phone is
		// inside, so the first started service is its initial transition.
		p.toggleBtn.performClick();
		assertEquals("Home:true:25.033:121.5654", pref.readLocation("20000002"));
		assertEquals(GeofenceTransitionsIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		lm.simulateLocation(at(25.0340, 121.5654));	// 111 m: outside
		shadowOf(Looper.getMainLooper()).idle();
		// An exit is delivered at 111 m but not at 89 m, which puts the fence radius between the
		// two, matching the 100 m the test name states.
		assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, GeofencingEvent.fromIntent(shadowOf(app).getNextStartedService()).getGeofenceTransition());

		// Turning the switch off restores flag false, sets camera parameter "06" to 01 and removes
		// the fence. After that, moving back to the centre starts no service.
		p.toggleBtn.performClick();
		assertEquals(HOME, pref.readLocation("20000002"));
		waitFor(() -> "01".equals(ext("20000002", "06")));
		lm.simulateLocation(at(25.033, 121.5654));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheFenceTurnsIntrusionOnAndResetsTheRecord() throws Exception {
		store("20000002", "admin", "5678", "true", HOME);
		Proximity p = open("20000002");
		p.toggleBtn.performClick();
		// Drops the services started by switching on, so only services started after the deletion
		// are counted.
		shadowOf(app).clearStartedServices();
		p.btnDel.performClick();
		// Deletion resets the record to the `def_location` string resource, and the screen returns
		// to its empty-location state.
		assertEquals(app.getString(R.string.def_location), pref.readLocation("20000002"));
		assertEquals(View.VISIBLE, p.btnAdd.getVisibility());
		assertFalse(p.toggleBtn.isChecked());
		waitFor(() -> "01".equals(ext("20000002", "06")));
		// Latitude 26 is about 108 km north. Had the fence survived, this exit would have started
		// a service.
		lm.simulateLocation(at(26, 121.5654));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void enteringDisarmsAndLeavingArmsTheCameraWithANotification() throws Exception {
		store("20000001", "admin", "1234", "true", HOME);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The phone sits on the saved point, so registering the fence yields an enter transition.
		open("20000001").toggleBtn.performClick();
		deliverTransition();
		// An entry sets "06" to 00 and "05" to 02 and posts exactly one notification, titled
		// `prox_in` with text `alt_off`.
		waitFor(() -> "00".equals(ext("20000001", "06")) && "02".equals(ext("20000001", "05"))
				&& shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.prox_in), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.alt_off), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Moving 0.017 degrees north is about 1.9 km, well past the fence.
		lm.simulateLocation(at(25.05, 121.5654));
		shadowOf(Looper.getMainLooper()).idle();
		deliverTransition();
		// Leaving sets "06" to 01 and "05" to 03; the wait ends when the first notification's
		// title reads `prox_out`.
		waitFor(() -> "01".equals(ext("20000001", "06")) && "03".equals(ext("20000001", "05"))
				&& app.getString(R.string.prox_out).equals(shadowOf(nm).getAllNotifications().get(0)
						.extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
		assertEquals(app.getString(R.string.alt_on), shadowOf(nm).getAllNotifications().get(0)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void afterARebootTheFencesOfCamerasWithTheFlagOnAreRegisteredAgain() {
		store("20000001", "admin", "1234", "true", "Home:true:25.033:121.5654");
		// This camera's flag is false, so only 20000001's fence should come back after boot.
		store("20000003", "root", "admin", "true", "Yard:false:25.033:121.5654");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(GeofenceTransitionsIntentService.class.getName(), i.getComponent().getClassName());
		// The re-registration is seen through the started service: exactly one triggering fence,
		// whose request id is the camera id.
		assertEquals(1, GeofencingEvent.fromIntent(i).getTriggeringGeofences().size());
		assertEquals("20000001", GeofencingEvent.fromIntent(i).getTriggeringGeofences().get(0).getRequestId());
	}

	@Test
	public void beforeTheClientConnectsANameOrSwitchChangesNothingAndExitIsSafe() {
		store("20000002", "admin", "5678", "true", HOME);
		// Only create and start run, with no idle, so the location client has not connected when
		// the name and the switch are used.
		Proximity p = Robolectric.buildActivity(Proximity.class, intent("20000002")).create().start().get();
		// Stands in for confirming the name dialog; before connection neither this nor the switch
		// may change the record.
		p.onPositiveClick("Yard");
		p.toggleBtn.performClick();
		assertFalse(p.toggleBtn.isChecked());
		assertEquals(HOME, pref.readLocation("20000002"));
		// Exit before the client has connected: no connection is reported to the closed screen.
		p.btnExit.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aMapReadyAfterTheClientConnectedIsCentredToo() {
		store("20000002", "admin", "5678", "true", "");
		Proximity p = open("20000002");
		// A map delivered after the client connected must also be centred on the phone's fix.
		GoogleMap late = new GoogleMap();
		p.onMapReady(late);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25.033, late.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void aReturnKeepsTheDeletionAndClosingDropsTheScreensListener() throws Exception {
		store("20000002", "admin", "5678", "true", HOME);
		Proximity p = open("20000002");
		p.btnDel.performClick();
		// A full leave-and-return cycle must not bring back the deleted location.
		screen.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, p.btnAdd.getVisibility());
		assertFalse(p.toggleBtn.isClickable());

		screen.pause().stop().destroy();
		// The listener field is private, so reflection reads it to ask the handle whether it is
		// still registered after destroy.
		Field f = Proximity.class.getDeclaredField("c2CListener");
		f.setAccessible(true);
		assertFalse(((NtilApplication) app).getC2CHandle().isAddedListener((C2CListener) f.get(p)));
	}

	@Test
	public void aDeletedFenceIsNotRegisteredAgainWithTheNextOne() {
		GeofenceController g = GeofenceController.getInstance();
		// `init` is given a `RebootReceiver`, and the idle lets the client connect before fences
		// are added.
		g.init(app, new RebootReceiver());
		shadowOf(Looper.getMainLooper()).idle();
		g.addGeofence("20000001", new LatLng(25.033, 121.5654));	// the phone is there: ENTER
		shadowOf(app).clearStartedServices();
		// After the deletion, the next add is for a point the phone is not in, so no service may
		// start: neither for the new fence nor for a reappearing deleted one.
		g.delGeofence("20000001");
		g.addGeofence("20000003", new LatLng(26, 121.5654));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void withoutLocationPermissionTheSwitchStaysOff() {
		// Overrides the grant made in `setUp`.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		store("20000002", "admin", "5678", "true", HOME);
		Proximity p = open("20000002");
		p.toggleBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.toggleBtn.isChecked());
		assertEquals(HOME, pref.readLocation("20000002"));
	}
}
