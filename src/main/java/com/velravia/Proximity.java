/*
 * Shows a map where the user pans the camera to pick a spot, names it, and switches a geofence for
 * one camera on or off. onCreate finds views, starts the async map load and GeofenceController
 * init, and sizes the layout; onStart reads the launch extras and the saved location record, asks
 * for location permission and queries the device's intrusion-alert state over the C2C channel. The
 * camera is centred only once both the map and the Play services client are ready, and each camera
 * stop refreshes mLat/mLong and the address line. The location is kept as "name:added:lat:long" in
 * field 5 of the camera's preference record, and the whole record is rewritten through
 * prefMgr.EditData.
 */
package com.velravia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.config.Talitor_Command;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.ProtocolChannel;
import com.norvevia.c2c.StringCommand;

import ez.see.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.PrefManager;
import ntil.util.BannerLayout;

public class Proximity extends FragmentActivity implements
		OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
		LocationSettingDialog.LocationDialogListener, CompoundButton.OnCheckedChangeListener,
		GeofenceController.GeofenceInterface,
		ActivityCompat.OnRequestPermissionsResultCallback {
	@SuppressWarnings("unused")
	private static final String TAG = "Proximity";

	/**
	 * Matched against requestCode in onRequestPermissionsResult to pick out this screen's
	 * permission reply.
	 */
	private final static int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

	// data
	String[] perms = {
			Manifest.permission.ACCESS_FINE_LOCATION };

	/**
	 * Mirrors the second field of sLOC and the toggle state; onResult forces it back to false when
	 * adding the geofence fails.
	 */
	boolean isGeoAdded;
	boolean isAlertSwOn;

	String sCam;
	String sACC;
	String sPW;
	String sName;
	String sNoti;
	/**
	 * Saved location as "name:added:lat:long", for example "Home:true:1.5:2.5"; code that splits
	 * it expects indices 2 and 3 to hold the coordinates.
	 */
	String sLOC;

	String sLocationName;

	/**
	 * Length of one preference record; the writers fill indices 0 to 5, so a value below 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	int prefItems;
	int mWidth, mHeight;

	// func
	NtilApplication ntilApp;
	PrefManager prefMgr;
	BannerLayout bl;
	/**
	 * Boxed so null means "no position yet": null until onConnected or the first camera stop, and
	 * onPositiveClick saves nothing while mLat is null.
	 */
	Double mLat, mLong;

	// dialog
	LocationSettingDialog locationDialog;

	// map related
	GoogleMap mMap;
	MapFragment mapFragment;
	Location mLocation;

	// widgets
	RelativeLayout rl_nav, rl_info, rl_added, rl_addr, rl_map;
	Button btnExit, btnEmp, btnAdd, btnDel;
	TextView txtInfo, txtAddr, txtAdded;
	ToggleButton toggleBtn;
	ImageView imgMarker;

	// C2C
	private C2CListener c2CListener = new C2CListener() {
		@Override
		protected void receiveMessage(C2CEvent event) {
		}

		@Override
		protected void receiveCommand(C2CChannel from, C2CCommand command) {
			if (from instanceof ProtocolChannel) {
				if (command instanceof StringCommand) {
					String message = ((StringCommand) command).getCommand();

					// The reply ends in one status digit: "...1" sets the flag on, any other last
					// character sets it off.
					if (message.contains(Talitor_Command.CMD_GET_INTR)) {
						String s = message.substring(message.length() - 1);

						if (s.equals("1")) {
							isAlertSwOn = true;
						}
						else {
							isAlertSwOn = false;
						}
					}
				}
			}
		}

		@Override
		protected void receiveVideo(MediaFrame frame) {
		}

		@Override
		protected void receiveAudio(MediaFrame frame) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_proximity);

		// findViews must come first because initData uses mapFragment, and renderUI needs the
		// BannerLayout that initData creates.
		findViews();
		initData();
		setListener();
		renderUI();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// get C2C connection info
		getBundle();

		// check permission
		checkPermissions();

		// register c2c service
		if (ntilApp != null) {
			ntilApp.addC2CListener(c2CListener);

			// receive current alert switch settings
			ntilApp.CPlatformSendProtocolCommand(sCam + "@camera-relay.example",
					sACC, sPW, Talitor_Command.CMD_GET_INTR);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Back leaves without the exit button, so the screen lets go of the client and the
		// listener here too.
		GeofenceController.getInstance().release();
		ntilApp.removeC2CListener(c2CListener);

		releaseObj();
	}

	private void findViews() {
		rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);
		btnExit = (Button) findViewById(R.id.nav_btn1);
		btnEmp = (Button) findViewById(R.id.nav_btn2);

		rl_info = (RelativeLayout) findViewById(R.id.location_info_rl);
		rl_added = (RelativeLayout) findViewById(R.id.location_added_rl);
		rl_addr = (RelativeLayout) findViewById(R.id.location_added_rl);

		rl_map = (RelativeLayout) findViewById(R.id.location_rl);

		txtInfo = (TextView) findViewById(R.id.location_info_txt);
		toggleBtn = (ToggleButton) findViewById(R.id.location_toggle_btn);
		txtAddr = (TextView) findViewById(R.id.location_addr_txt);
		txtAdded = (TextView) findViewById(R.id.location_added_txt);

		btnAdd = (Button) findViewById(R.id.location_add_btn);
		btnDel = (Button) findViewById(R.id.location_del_btn);

		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.location_map);

		imgMarker = (ImageView) findViewById(R.id.location_marker);
	}

	private void initData() {
		ntilApp = (NtilApplication) getApplicationContext();

		bl = new BannerLayout();

		// onMapReady is called later, once the map is loaded.
		mapFragment.getMapAsync(this);

		prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));
		prefItems = prefMgr.getItemCount();

		// Assumed on until the device's CMD_GET_INTR reply says otherwise.
		isAlertSwOn = true;

		// init geofence
		GeofenceController.getInstance().init(this, this);
	}

	private void releaseObj() {
		bl = null;
		mapFragment = null;
		prefMgr = null;

		System.gc();
	}

	private void getBundle() {
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			sCam = bundle.getString("CameraID");
			sACC = bundle.getString("Account");
			sPW = bundle.getString("Password");
			sName = bundle.getString("Describe");
			sNoti = bundle.getString("Profile");
			// Read from the saved record, which this screen updates, not from the launch intent.
			sLOC = prefMgr.readLocation(sCam);

			if (!sLOC.equals("")) {
				// For example, "Home:true:1.5:2.5" gives the name "Home" and isGeoAdded true.
				String[] fav = sLOC.split(":");

				sLocationName = fav[0];
				isGeoAdded = Boolean.valueOf(fav[1]);
			}
			else {
				sLocationName = "";
				isGeoAdded = false;
			}

			// init UI
			if (!sLocationName.equals("")) {
				txtAdded.setText(Func.getString(this, R.string.area) + sLocationName); // area
				txtAdded.setVisibility(View.VISIBLE);

				btnDel.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.GONE);

				// The toggle can only be used once a named location exists, because
				// onCheckedChanged reads coordinates out of sLOC.
				toggleBtn.setClickable(true);
			}
			else {
				toggleBtn.setClickable(false);
			}

			// The listener is detached so that setting the saved state does not run
			// onCheckedChanged, which would register or delete a geofence and rewrite the record.
			toggleBtn.setOnCheckedChangeListener(null);
			toggleBtn.setChecked(isGeoAdded);
			toggleBtn.setOnCheckedChangeListener(this);
		}
	}

	private void setListener() {
		btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onDestroy removes the C2C listener too, for a screen closed another way.
				GeofenceController.getInstance().release();

				ntilApp.removeC2CListener(c2CListener);

				finish();
			}
		});

		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// show input dialog
				locationDialog = LocationSettingDialog.newInstance(sLocationName);
				// The entered name comes back through onPositiveClick.
				locationDialog.show(getFragmentManager(), "LOCATION");
			}
		});

		btnDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isGeoAdded = false;

				txtAdded.setText("");
				txtAdded.setVisibility(View.GONE);

				btnDel.setVisibility(View.GONE);
				btnAdd.setVisibility(View.VISIBLE);

				// The listener stays detached after a delete; it is attached again by
				// onPositiveClick (when mLocation is known) or by getBundle on the next start.
				toggleBtn.setOnCheckedChangeListener(null);
				toggleBtn.setChecked(false);
				toggleBtn.setClickable(false);

				// remove geofence
				GeofenceController.getInstance().delGeofence(sCam);

				// turn the intrusion alert back on
				openAlertSwitch();

				// The record is reset to the R.string.def_location resource rather than to an
				// empty string.
				sLOC = getResources().getString(R.string.def_location);

				// EditData takes a full record, so every cached field is written back in the fixed
				// order: camera id, account, password, description, profile, location.
				String[] _data = new String[prefItems];
				_data[0] = sCam;
				_data[1] = sACC;
				_data[2] = sPW;
				_data[3] = sName;
				_data[4] = sNoti;
				_data[5] = sLOC;

				prefMgr.EditData(_data);
			}
		});
	}

	@Override
	public void onPositiveClick(String result) {
		// An empty name, or one given before the map has a position, changes nothing. A non-empty
		// one is saved with the current isGeoAdded and the current map position.
		if (!result.equals("") && mLat != null) {
			sLocationName = result;

			btnAdd.setVisibility(View.GONE);

			txtAdded.setText(Func.getString(this, R.string.area) + sLocationName); // area
			txtAdded.setVisibility(View.VISIBLE);

			btnDel.setVisibility(View.VISIBLE);

			// The toggle is enabled only when a last known device location exists; otherwise it
			// stays as getBundle or a delete left it.
			if (mLocation != null) {
				toggleBtn.setClickable(true);
				toggleBtn.setOnCheckedChangeListener(this);
			}

			// store location settings
			sLOC = String.format("%s:%s:%s:%s", sLocationName,
					String.valueOf(isGeoAdded), String.valueOf(mLat),
					String.valueOf(mLong));

			String[] _data = new String[prefItems];
			_data[0] = sCam;
			_data[1] = sACC;
			_data[2] = sPW;
			_data[3] = sName;
			_data[4] = sNoti;
			_data[5] = sLOC;

			prefMgr.EditData(_data);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Nothing is registered or saved unless the Play services client is connected; otherwise
		// the switch goes back.
		if (GeofenceController.getInstance().mGoogleApiClient != null &&
				GeofenceController.getInstance().mGoogleApiClient.isConnected()) {

			// Registers the listener again so that alert commands sent below have a receiver on
			// this screen.
			if (ntilApp != null) {
				ntilApp.addC2CListener(c2CListener);
			}

			isGeoAdded = isChecked;

			// The coordinates come from the saved record, not from the current camera position.
			String[] arr = sLOC.split(":");
			LatLng latLng = new LatLng(Double.valueOf(arr[2]), Double.valueOf(arr[3]));

			if (isGeoAdded) {
				GeofenceController.getInstance().addGeofence(sCam, latLng);
			}
			else {
				GeofenceController.getInstance().delGeofence(sCam);
				// Turning the geofence off also sends the command that turns the intrusion alert
				// back on.
				openAlertSwitch();
			}

			// isGeoAdded, since onResult turns it off when the geofence could not be added.
			sLOC = String.format("%s:%s:%s:%s", sLocationName,
					Boolean.toString(isGeoAdded), arr[2],
					arr[3]);

			String[] _data = new String[prefItems];
			_data[0] = sCam;
			_data[1] = sACC;
			_data[2] = sPW;
			_data[3] = sName;
			_data[4] = sNoti;
			_data[5] = sLOC;

			prefMgr.EditData(_data);
		}
		else {
			toggleBtn.setChecked(!isChecked);
		}
	}

	private void renderUI() {
		// Order matters: renderMap reads the nav bar height that renderNav has just set.
		Pair<Integer, Integer> size = Func.getWH(this);
		mWidth = size.first;
		mHeight = size.second;

		int navH = bl.result_nav(mWidth);

		renderNav(mWidth, navH);
		renderMid(mWidth, mHeight);
		renderMap(mWidth, mHeight);
	}

	private void renderNav(int w, int h) {
		Pair<Integer, Integer> btn_sz = Func.getBtnSz(w, h);
		int navFontSz = Func.getNavFontSz(w);

		// layout
		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = h;

		// exit
		btnExit.setText(Func.getString(this, R.string.exit));
		btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, navFontSz));
		btnExit.getLayoutParams().width = btn_sz.first;
		btnExit.getLayoutParams().height = btn_sz.second;

		// empty
		btnEmp.getLayoutParams().width = 0;
		btnEmp.getLayoutParams().height = 0;

		btnEmp.setClickable(false);
	}

	private void renderMid(int w, int h) {
		// For a 1080x1920 screen: infoW 810, infoH 137, addW 216, addH 120, toggleW 135, toggleH
		// 82 (135*93/153), and the font comes from 45 px.
		int infoW = w * 3 / 4;		// info
		int infoH = h / 14;			// info
		int addW  = w / 5,			// location add
			addH  = addW * 5 / 9;	// location add
		int toggleW = w / 8,		// location change
			toggleH = toggleW * 93 / 153;			// location change
		int fontSz = Func.px2sp(this, infoH / 3);

		// info
		rl_added.getLayoutParams().width = w;
		rl_added.getLayoutParams().height = infoH;

		txtInfo.getLayoutParams().width = infoW;
		txtInfo.getLayoutParams().height = infoH;
		txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSz);

		txtAdded.getLayoutParams().width = infoW;
		txtAdded.getLayoutParams().height = infoH;
		txtAdded.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSz);

		// text
		txtAddr.getLayoutParams().width = infoW;
		txtAddr.getLayoutParams().height = infoH;
		txtAddr.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSz);

		// location
		toggleBtn.getLayoutParams().width = toggleW;
		toggleBtn.getLayoutParams().height = toggleH;

		// del
		btnDel.getLayoutParams().width = addW;
		btnDel.getLayoutParams().height = addH;
		btnDel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSz);
		// add
		btnAdd.getLayoutParams().width = addW;
		btnAdd.getLayoutParams().height = addH;
		btnAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSz);
	}

	@SuppressWarnings("deprecation")
	private void renderMap(int w, int h) {
		// re-calculate height
		int rlH = h -
				  Func.getStatusBarH(this) -
				  rl_nav.getLayoutParams().height -
				  3 * txtInfo.getLayoutParams().height;

		rl_map.getLayoutParams().width = w;
		rl_map.getLayoutParams().height = rlH;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			imgMarker.setImageDrawable(getResources().getDrawable(R.drawable.pointer, null));
		}
		else {
			imgMarker.setImageResource(R.drawable.pointer);
		}

		// transparency (0.0 ~ 1.0)
		imgMarker.setAlpha(0.5f);
		// The square marker is a tenth of the screen width, for example 108 px on a 1080 px
		// screen.
		imgMarker.getLayoutParams().width = mWidth / 10;
		imgMarker.getLayoutParams().height = mWidth / 10;
	}

	private void openAlertSwitch() {
		// turn the intrusion alert on
		if (ntilApp != null) {
			// The "01" suffix on CMD_SET_INTR is the value that switches the alert on.
			ntilApp.CPlatformSendProtocolCommand(sCam + "@camera-relay.example" ,sACC, sPW,
					String.format(Locale.US, "%s%s",
							Talitor_Command.CMD_SET_INTR,
							"01"));
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Without location permission this throws; the exception is swallowed, so the map simply
		// shows no my-location layer.
		try {
			mMap.setMyLocationEnabled(true);
		} catch (SecurityException e) {}

		// onConnected did nothing if the client connected before the map was ready.
		if (GeofenceController.getInstance().mGoogleApiClient != null &&
				GeofenceController.getInstance().mGoogleApiClient.isConnected()) {
			onConnected(null);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCameraIdle() {
		Geocoder geo = new Geocoder(this, Locale.getDefault());

		// The camera target is the picked position; onPositiveClick saves it.
		mLat = mMap.getCameraPosition().target.latitude;
		mLong = mMap.getCameraPosition().target.longitude;

		try {
            // Only one result is asked for. An IOException leaves the previous address text in
            // place.
            List<Address> addresses = geo.getFromLocation(mLat, mLong, 1);

            if (addresses.isEmpty()) {
                txtAddr.setText(Func.getString(this, R.string.no_address)); // no_address
            }
            else {
                if (addresses.size() > 0) {
                    txtAddr.setText(addresses.get(0).getAddressLine(0));
                }
            }
        }
        catch (IOException e) {}
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (mMap != null) {
			try {
				// May return null when no fix is known, and a missing permission is swallowed the
				// same way.
				mLocation = LocationServices.FusedLocationApi.getLastLocation(
						GeofenceController.getInstance().mGoogleApiClient);
			} catch (SecurityException e) {}

			// Centre priority: the saved coordinates if a location name exists, otherwise the last
			// known fix, otherwise 0,0.
			LatLng latLng = new LatLng(0.0, 0.0);

			if (!sLocationName.equals("")) {
				String[] arr = sLOC.split(":");
				latLng = new LatLng(Double.valueOf(arr[2]), Double.valueOf(arr[3]));
			}
			else if (mLocation != null) {
				latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
			}

			// Set only now, so camera stops before this point do not update mLat/mLong or the
			// address.
			mMap.setOnCameraIdleListener(this);

			CameraPosition cameraPosition = new CameraPosition.Builder()
												.target(latLng)
												.zoom(15)
												.build();

			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

			// Set right away so a name can be saved before the animation ends and onCameraIdle
			// runs.
			mLat = latLng.latitude;
			mLong = latLng.longitude;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {}

	@Override
	public void onConnectionFailed(ConnectionResult result) {}

	/**
	 * A geofence that could not be added turns the switch back off.
	 */
	@Override
	public void onResult(Status status) {
		if (!status.isSuccess()) {
			isGeoAdded = false;
			toggleBtn.setChecked(false);
		}
	}

	public void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// When a rationale should be shown, nothing is requested, so the permission stays
			// ungranted for this start.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_FINE_LOCATION)) {

				}
				else {
					// Request the permission. The result will be received in
					// onRequestPermissionsResult(int, String[], int[]).
					ActivityCompat.requestPermissions(this, perms,
							REQUEST_PERMISSIONS_REQUEST_CODE);
				}
			}
		}
	}

    /**
     * Receiver for Android 6.0 checking permissions result
     */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults) {

		switch (requestCode) {
			case REQUEST_PERMISSIONS_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				}
				else {

				}
			}
		}
	}
}
