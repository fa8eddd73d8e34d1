/*
 * Drives `WiFiSetup` against a `WebServer` for the chosen camera on loopback, while the phone
 * reports Wi-Fi connected to an SSID named after the camera. The system properties
 * `ez.see.camera.host` and `ez.see.camera.port` point the screen's camera connection at that
 * server. Tests click buttons, then advance the main looper in steps with `waitFor` while the
 * server and the TCP client run on their own threads. They check view text, dialogs, the `Cameras`
 * registry entry and started activities. `tearDown` destroys every opened screen, closes the
 * server and reloads the registry.
 */
package com.zennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevia.c2c.stub.Camera;
import com.norvevia.c2c.stub.Cameras;
import com.norvevia.c2c.stub.WebServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import ez.see.R;
import ntil.application.NtilApplication;
import ntil.hikari.MainActivity;

/** Setting a camera's router Wi-Fi while the phone is on the camera's access point. */
@RunWith(RobolectricTestRunner.class)
public class WiFiSetupTest {

	private final NtilApplication app = (NtilApplication) RuntimeEnvironment.getApplication();
	/**
	 * Every controller created by `start` is kept, so `tearDown` can destroy each one.
	 */
	private final List<ActivityController<WiFiSetup>> opened = new ArrayList<>();
	/**
	 * Created by the first `open` of a test for that call's camera. A later `open` in the same
	 * test reuses it whatever camera it names.
	 */
	private WebServer web;

	@Before
	public void setUp() {
		// A fresh registry, so router, password and status changes from earlier tests are gone.
		Cameras.reload();
		// The phone is on Wi-Fi (the camera's access point).
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() throws IOException {
		// Each screen is taken through pause, stop and destroy, so none outlives its test.
		for (ActivityController<WiFiSetup> c : opened)
			c.pause().stop().destroy();
		if (web != null)
			web.close();
		Cameras.reload(); // no later test sees the routers set here
	}

	/** Opens the screen for a camera whose access point the phone is on; its web server listens on loopback. */
	private WiFiSetup open(String cam, String pwd) throws IOException {
		if (web == null)
			web = new WebServer(cam);
		System.setProperty("ez.see.camera.host", "127.0.0.1");
		System.setProperty("ez.see.camera.port", String.valueOf(web.port()));
		WifiInfo ap = ShadowWifiInfo.newInstance();
		// The screen shows this SSID as the camera's access point, as the first test checks.
		shadowOf(ap).setSSID("EZSEE-" + cam);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ap);
		WiFiSetup a = start(cam, pwd);
		// A step of 0 only runs tasks already due, while the loopback connection completes on its
		// own thread.
		waitFor(0, () -> a.tcpClient.isConnected());
		return a;
	}

	private WiFiSetup start(String cam, String pwd) {
		// The account is always `admin`; only the camera and its password vary.
		Intent i = new Intent(app, WiFiSetup.class).putExtra("CameraID", cam).putExtra("Account", "admin").putExtra("Password", pwd);
		ActivityController<WiFiSetup> c = Robolectric.buildActivity(WiFiSetup.class, i).setup();
		opened.add(c);
		// Sent after setup, so the screen's registered receiver sees the Wi-Fi state set in
		// `setUp`.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return c.get();
	}

	/** Runs the screen's clock in steps while the camera answers on the stand-ins' threads. */
	private static void waitFor(long stepMs, BooleanSupplier ok) {
		// Makes up to 400 rounds of a clock step plus a 5 ms real sleep. With a 1300 ms step that
		// covers 400 × 1300 = 520,000 ms of screen time before the final assertion fails.
		for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
			idle(stepMs);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue(ok.getAsBoolean());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String webLogin(WiFiSetup a) {
		try {
			// `WEBAUTH` is private and is read by reflection; the tests compare it to
			// `account:password`.
			Field f = WiFiSetup.class.getDeclaredField("WEBAUTH");
			f.setAccessible(true);
			return (String) f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static AlertDialog alert(int title, int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no dialog, both the title and the message stay null.
		String t = d == null ? null : String.valueOf(shadowOf(d).getTitle()), m = d == null ? null : String.valueOf(shadowOf(d).getMessage());
		// Returns the dialog only if it is showing and its message matches; a title id of 0
		// accepts any title. Otherwise it returns null, which tests check with `assertNull` or `!=
		// null`.
		return d != null && d.isShowing() && (title == 0 || d.getContext().getString(title).equals(t))
				&& d.getContext().getString(message).equals(m) ? d : null;
	}

	/** Get Wi-Fi, wait for the camera's list and tap the row; the camera's web login comes with the list. */
	private static ListView choose(WiFiSetup a, int row) {
		Camera cam = Cameras.get(a.sCam);
		// The expected login is built from the registry camera's web account and web password,
		// joined by a colon.
		String login = cam.webAccount + ":" + cam.webPassword;
		a.btnGetWiFi.performClick();
		// Steps 10 ms at a time until the list dialog has a view and the login from the camera's
		// answer is stored.
		waitFor(10, () -> a.wifiListDialog.getView() != null && login.equals(webLogin(a)));
		ListView list = (ListView) a.wifiListDialog.getView();
		// Clicks the row with the row index as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle(10);
		return list;
	}

	@Test
	public void openShowsTheAccessPointThenTheRouterTheCameraIsOn() throws IOException {
		WiFiSetup a = open("20000001", "1234");
		assertEquals("EZSEE-20000001", a.txtCamSsid.getText().toString());
		assertEquals(a.getString(R.string.cnct_router), a.txtRouter.getText().toString());
		waitFor(100, () -> a.txtRouter.getText().toString().equals(a.getString(R.string.cnct_router) + " HomeAP"));
	}

	@Test
	public void getWiFiListsTheCamerasNetworksAndATapPutsTheSsidOnTheButton() throws IOException {
		WiFiSetup a = open("20000002", "5678");
		ListView list = choose(a, 0);
		String[] ssids = { "Workshop", "HomeAP" };
		int[] icons = { R.drawable.strength2, R.drawable.strength1 }; // 60 % and 30 %
		// Two networks, listed strongest first.
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(ssids[i], ((TextView) row.findViewById(R.id.text_wifi_list)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.img_wifi_list)).getDrawable()).getCreatedFromResId());
		}
		assertEquals("Workshop", a.btnGetWiFi.getText().toString());
		// Tapping a row closes the list dialog.
		assertFalse(a.wifiListDialog.isAdded());
		// The login stored for camera 20000002 comes from its list answer.
		assertEquals("admin:garage", webLogin(a));
	}

	@Test
	public void getWiFiWithoutAnAnswerAsksOnceMoreThenSaysTryAgain() throws IOException {
		WiFiSetup a = open("20000002", "5678");
		Cameras.get("20000002").password = "elsewhere"; // the camera takes no command with the app's login: no answer
		a.btnGetWiFi.performClick();
		// The first request is counted as soon as it is sent.
		waitFor(0, () -> a.reqSSIDCount == 1);
		idle(15000);
		// After 15 s of screen time without an answer, the request goes out a second time.
		waitFor(0, () -> a.reqSSIDCount == 2);
		// Right after the second request, no retry message is shown yet; it appears only after
		// another 15 s.
		assertNull(alert(0, R.string.try_again));
		idle(15000);
		assertTrue(alert(0, R.string.try_again) != null);
		assertEquals(2, a.reqSSIDCount); // asked twice, not a third time
		// The progress dialog is gone once the retry message shows.
		assertFalse(a.progressDialog.isShowing());
	}

	@Test
	public void setupWithTheKeyBringsTheCameraOnlineOnTheRouterThenBackToTheList() throws IOException {
		WiFiSetup a = open("20000002", "5678");
		// Camera 20000002 starts on no router, so the router line ends with `no_ap`.
		waitFor(100, () -> a.txtRouter.getText().toString().endsWith(a.getString(R.string.no_ap)));
		choose(a, 0);
		a.editSsidpw.setText("shop2024");
		a.btnSetup.performClick();
		idle(10);
		// The countdown starts at 99, shown after the `processing` text.
		assertEquals(a.getString(R.string.processing) + "99", a.wifiProgDlg.txtTime.getText().toString());
		waitFor(1300, () -> a.getString(R.string.connected).equals(a.wifiProgDlg.txtTime.getText().toString()));
		// The registry shows the camera's status as 01 once it is on the router.
		assertEquals("01", Cameras.get("20000002").status());
		assertEquals(a.getString(R.string.cnct_router) + " Workshop", a.txtRouter.getText().toString());
		// Three seconds after connecting, the screen opens `MainActivity` and finishes.
		idle(3000);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void setupOnAnOpenNetworkNeedsNoKey() throws IOException {
		WiFiSetup a = open("20000001", "1234");
		choose(a, 1); // Cafe Guest
		a.btnSetup.performClick();
		idle(10);
		// An open network needs no key: the camera moves to Cafe Guest at once.
		waitFor(0, () -> "Cafe Guest".equals(Cameras.get("20000001").router));
		waitFor(1300, () -> a.getString(R.string.connected).equals(a.wifiProgDlg.txtTime.getText().toString()));
		assertEquals(a.getString(R.string.cnct_router) + " Cafe Guest", a.txtRouter.getText().toString());
	}

	@Test
	public void setupAsksForTheKeyAndAWrongKeyEndsInTheFailureDialogAndTheList() throws IOException {
		WiFiSetup a = open("20000001", "1234");
		choose(a, 0); // HomeAP, WPA2
		a.btnSetup.performClick();
		idle(10);
		// Setup on a secured network with an empty key asks for one; the negative button dismisses
		// the prompt.
		alert(0, R.string.input_pwd).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		a.editSsidpw.setText("not-the-key");
		a.btnSetup.performClick();
		waitFor(0, () -> Cameras.get("20000001").router.isEmpty()); // the camera left HomeAP and got nowhere
		waitFor(1300, () -> alert(R.string.cnct_failed, R.string.cnct_again) != null);
		// The failure dialog replaces the progress dialog, and nothing is launched until the user
		// answers it.
		assertFalse(a.wifiProgDlg.isAdded());
		assertNull(shadowOf(a).getNextStartedActivity());
		alert(R.string.cnct_failed, R.string.cnct_again).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The list opens only after the negative button and a short idle.
		idle(500);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void navButtonReturnsToTheListAndBackTwiceClosesTheApp() throws IOException {
		WiFiSetup a = open("20000001", "1234");
		// The nav button opens the list and finishes the screen at once.
		a.btnExit.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		WiFiSetup b = open("20000001", "1234");
		b.onBackPressed();
		assertEquals(b.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		idle(2100); // too slow: the first press is forgotten
		b.onBackPressed();
		// A press that comes too late only re-arms the exit; the next quick press closes the
		// screen.
		assertFalse(b.isFinishing());
		b.onBackPressed();
		assertTrue(b.isFinishing());
	}

	@Test
	public void withNoCurrentSsidTheScreenOpensAndSetupSendsNothing() throws Exception {
		// A `WifiInfo` whose SSID is null.
		WifiInfo none = new WifiInfo() {
			@Override
			public String getSSID() {
				return null; // the phone is on no Wi-Fi network
			}
		};
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(none);
		WiFiSetup a = start("20000001", "1234");
		// Without a current SSID no TCP client is created, yet the screen still opens and lists
		// networks.
		assertNull(a.tcpClient);
		choose(a, 1); // Cafe Guest, open
		a.btnSetup.performClick();
		// The command task resolves to null, so nothing reached the camera, which stays on HomeAP.
		assertNull(a.cmdTask.get(5, TimeUnit.SECONDS));
		assertEquals("HomeAP", Cameras.get("20000001").router);
	}

	@Test
	public void theRouterFormCarriesTheWebLoginAsAStandardBasicCredential() {
		// The web login is passed last and becomes the Basic credential in the request text.
		String cmd = new WiFiTool(app).getCMDMsg("HomeAP", "home2024", "WPA2PSK", "AES", "6", "admin:admin");
		assertTrue(cmd.contains("\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\n\r\n")); // base64 of admin:admin
	}

	@Test
	public void theClientEndsWhenTheCameraClosesTheConnection() throws Exception {
		// Port 0 picks a free loopback port; backlog 1 suffices for the one client.
		try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("ez.see.camera.host", "127.0.0.1");
			System.setProperty("ez.see.camera.port", String.valueOf(camera.getLocalPort()));
			// A one-element array lets the anonymous callback record the close.
			boolean[] closed = { false };
			TCPClient client = new TCPClient(new TCPClient.OnMessageReceived() {
				public void messageReceived(String msg) {
				}

				public void socketClosed() {
					closed[0] = true;
				}
			});
			// The client's loop runs on its own thread, since `run` only returns when the
			// connection ends.
			Thread t = new Thread(client::run);
			t.start();
			// The camera side accepts and closes at once; the client must report `socketClosed`
			// and stop being live.
			camera.accept().close();
			// Waits at most 3 s for the loop to end before checking.
			t.join(3000);
			client.stopClient(); // ends the loop if it still runs
			assertTrue(closed[0]);
			assertFalse(client.isLive);
		}
	}

	@Test
	public void joiningWhileWiFiIsOffMakesANewEntry() {
		// A `WifiManager` built on the default binder stub whose configured-network list is null.
		WifiManager off = new WifiManager(app, new IWifiManager.Default(), Looper.getMainLooper()) {
			@Override
			public List<WifiConfiguration> getConfiguredNetworks() {
				return null; // as while Wi-Fi is off
			}
		};
		// Only `WIFI_SERVICE` is swapped; other services come from the application.
		Context ctx = new ContextWrapper(app) {
			@Override
			public Object getSystemService(String name) {
				return Context.WIFI_SERVICE.equals(name) ? off : super.getSystemService(name);
			}
		};
		WiFiTool tool = new WiFiTool(ctx, new Handler(Looper.getMainLooper()));
		try {
			// The returned configuration's SSID is the name wrapped in quotes.
			assertEquals("\"EZSEE-20000001\"", tool.connectToWifi("EZSEE-20000001", "12345678", "WPA2PSK", "AES").SSID);
		} finally {
			// Stops the tool's network timer even when the assertion fails.
			tool.stopNetTimer();
		}
	}
}
