/*
 * Runs the alert settings screen for one camera, whose ID arrives in the launching intent. Stored
 * account, password, notification and location values are read through PrefManager, and the camera
 * is then queried over the C2C platform for its sensitivity, intrusion switch and siren state.
 * Changes to the toggles or the spinner send set commands, show a progress dialog and start a 15 s
 * timeout. Replies reach c2CListener and go to ackParser, which turns them into message codes for
 * handler, where the views are updated. Together with runSetTimeout, these share the flags
 * isSetDone, isSetAltSw, isCheckChanged and isAltSwOn.
 */
package com.lanvinix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.config.Talitor_Command;
import com.velravia.Proximity;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.ProtocolChannel;
import com.norvevia.c2c.RTPChannel;
import com.norvevia.c2c.StringCommand;

import ez.see.R;

import java.util.Locale;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.NtilRegPrefMgr;
import ntil.hikari.PrefManager;
import ntil.util.BannerLayout;

public class AlertSettings extends Activity implements CompoundButton.OnCheckedChangeListener {

	// Debug
	static final String TAG = "AlertSettings";

	/**
	 * Message codes for handler. SETUP_DONE and SETUP_ERROR come from platform events, GET_SEN and
	 * GET_SIREN follow parsed query replies, and SET_EXT_DONE follows a set acknowledgement.
	 */
	private static final int SETUP_DONE = 0;
	private static final int SETUP_ERROR = 1;
	private static final int GET_SEN = 2;
	private static final int SET_EXT_DONE = 3;
	private static final int GET_SIREN = 4;
	/**
	 * Milliseconds that runSetTimeout waits after a set command before it reports failure.
	 */
	private static final int TIMEOUT = 15000;
	RelativeLayout rl_nav, rl_sw, rl_loc, rl_sen, rl_siren;
	Button btnExit, btnEmp;
	TextView txtAltSet, txtLocation, txtSensitivity;
	ImageView imgArrow;
	ToggleButton toggleAlt;
	Spinner spSensitivity;
	ArrayAdapter<String> adptSensitivity;
	TextView txtSiren, txtNote, txtContent;
	ToggleButton toggleSiren;
	NtilApplication ntilApp;
	PrefManager prefMgr;
	NtilRegPrefMgr ntilPref;
	ProgressDialog proDlg;
	BannerLayout bl;
	int mWidth, mHeight;

	int prefItems;
	/**
	 * True while the pending set is the alert switch's intrusion command. Only then does
	 * runSetTimeout roll back the toggle, and SetExt acks are ignored while it is true.
	 */
	boolean isSetAltSw;
	/**
	 * Becomes true once a reply ends the pending set. runSetTimeout reports failure only while
	 * this is false.
	 */
	boolean isSetDone;
	/**
	 * The alert toggle state the user asked for. SETUP_DONE saves it, while SETUP_ERROR and the
	 * timeout put the toggle back to its opposite.
	 */
	boolean isCheckChanged;
	/**
	 * This screen's view of the camera's intrusion switch, updated from GET_INTR replies and from
	 * the set commands it sends.
	 */
	boolean isAltSwOn;
	/**
	 * Boolean read from the field after the first ':' of the stored location. Together with
	 * isAltSwOn it picks the intrusion command when alerts are turned on.
	 */
	boolean isGeoOn;
	boolean isSirenOn;
	String sCam, sName, sPW, sACC, sLoc;
	String sNoti;
	/**
	 * The last character of the sensitivity reply, later parsed as a decimal digit.
	 */
	String sensitivityItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不使用全螢幕，並隱藏標題列
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires the window feature to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_settings);

		// The views must be found first, because the listener setup and the render methods use
		// them. The render methods also set the tags that onCheckedChanged and the spinner rely
		// on.
		findViews();
		initData();
		setListener();
		renderUI();
	}

	@Override
	protected void onStart() {
		// Runs on every start, so the stored values and the toggle state are reloaded when the
		// user returns from Proximity.
		getBundle();
		// The listener is added on every start. It is removed when leaving through Exit, opening
		// Proximity, or when the screen is destroyed.
		if (ntilApp != null) {
			ntilApp.addC2CListener(c2CListener);
			// The queries go out only after the listener is registered, so their replies can reach
			// ackParser.
			startGetParams();
		}
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		ntilApp.removeC2CListener(c2CListener);
		releaseObjs();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void findViews() {
		rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);
		btnExit = (Button) findViewById(R.id.nav_btn1);
		btnEmp = (Button) findViewById(R.id.nav_btn2);
		rl_sw = (RelativeLayout) findViewById(R.id.alt_rl_switch);
		rl_loc = (RelativeLayout) findViewById(R.id.alt_rl_location);
		rl_sen = (RelativeLayout) findViewById(R.id.alt_rl_sensitivity);
		rl_siren = (RelativeLayout) findViewById(R.id.alt_rl_siren);
		txtAltSet = (TextView) findViewById(R.id.alt_txt_alt_on);
		toggleAlt = (ToggleButton) findViewById(R.id.alt_toggle_btn);
		txtLocation = (TextView) findViewById(R.id.alt_txt_location);
		imgArrow = (ImageView) findViewById(R.id.alt_img_arrow);
		txtSensitivity = (TextView) findViewById(R.id.alt_txt_motion);
		spSensitivity = (Spinner) findViewById(R.id.alt_sp_motion);
		txtSiren = (TextView) findViewById(R.id.alt_txt_siren);
		toggleSiren = (ToggleButton) findViewById(R.id.alt_toggle_siren);
		txtNote = (TextView) findViewById(R.id.alt_txt_note);
		txtContent = (TextView) findViewById(R.id.alt_txt_content);

	}

	private void initData() {
		ntilApp = (NtilApplication) this.getApplicationContext();
		prefMgr = new PrefManager(this, this.getResources().getString(R.string.name_sharepreferences));
		ntilPref = new NtilRegPrefMgr(this, this.getResources().getString(R.string.app_sharepreferences));
		proDlg = new ProgressDialog(this);
		bl = new BannerLayout();
		prefItems = prefMgr.getItemCount();
	}

	private void releaseObjs() {
		// The dialog is dismissed before proDlg is nulled. After that, showProgress and
		// dismissProgress check for null and do nothing.
		dismissProgress();
		prefMgr = null;
		ntilPref = null;
		proDlg = null;
		bl = null;
		System.gc();
	}

	private void getBundle() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			sCam = bundle.getString("CameraID");
			// Every value is keyed by the camera ID taken from the intent.
			sACC = prefMgr.readACC(sCam);
			sPW = prefMgr.readPW(sCam);
			sName = prefMgr.readDvrName(sCam);
			sNoti = prefMgr.readNotification(sCam);
			sLoc = prefMgr.readLocation(sCam);
			// The location is used below as ':'-separated fields. Boolean.valueOf on the second
			// field gives true only for "true", ignoring case, and false for anything else.
			if (sLoc.equals("")) {
				sLoc = getResources().getString(R.string.def_location);
			}

			// The listener is detached so that this programmatic setChecked does not run
			// onCheckedChanged and send commands to the camera.
			toggleAlt.setOnCheckedChangeListener(null);
			toggleAlt.setChecked(Boolean.valueOf(sNoti));
			toggleAlt.setOnCheckedChangeListener(this);
			// The switch is assumed on until the GET_INTR reply sets the real value.
			isAltSwOn = true;
			isGeoOn = false;

			// With notifications off, the location row is greyed and its arrow cannot be tapped. A
			// null sNoti counts as off.
			if (Boolean.valueOf(sNoti)) {
				txtLocation.setTextColor(Color.BLACK);
				imgArrow.setClickable(true);
			} else {
				txtLocation.setTextColor(Color.LTGRAY);
				imgArrow.setClickable(false);
			}

			String[] locParts = sLoc.split(":");
			isGeoOn = Boolean.valueOf(locParts[1]);

			// Siren cameras show the siren row in place of the sensitivity row. runGetParam checks
			// this visibility to decide whether to query the siren.
			if (bundle.getBoolean("HasSiren")) {
				rl_sen.setVisibility(View.GONE);
				rl_siren.setVisibility(View.VISIBLE);
			}
		}

	}

	private void setListener() {
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ntilApp.removeC2CListener(c2CListener);
				finish();
			}
		});

		spSensitivity.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 is the placeholder row and the tag holds the last position sent or
				// received. Because the GET_SEN handler sets the tag to the position it selects,
				// the callback that follows finds them equal and sends nothing.
				if ((position != 0) && (spSensitivity.getTag() != null)) {
					if ((Integer) spSensitivity.getTag() != position) {
						// Save current selected spinner item to tag
						spSensitivity.setTag(position);
						isSetDone = false;
						isSetAltSw = false;
						// The camera level is position minus one, written as two hex digits. For
						// example, position 3 appends "02" to CMD_SET_SEN.
						String s = String.format(Locale.US, "%s%02x",
								Talitor_Command.CMD_SET_SEN, position - 1);
						ntilApp.CPlatformSendProtocolCommand(
								sCam + "@talitor.norvevia.net", sACC, sPW, s);
						showProgress("", Func.getString(AlertSettings.this, R.string.setting));
						handler.postDelayed(runSetTimeout, TIMEOUT);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		imgArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The listener is removed while Proximity is shown, and onStart adds it back on
				// return.
				ntilApp.removeC2CListener(c2CListener);
				Intent intent = new Intent(AlertSettings.this, Proximity.class);
				Bundle bundle = new Bundle();

				bundle.putString("CameraID", sCam);
				bundle.putString("Account", sACC);
				bundle.putString("Password", sPW);
				bundle.putString("Describe", sName);
				// The notification flag string is passed under the "Profile" key.
				bundle.putString("Profile", sNoti);
				bundle.putString("Location", sLoc);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Tag 0 is the alert toggle and tag 1 is the siren toggle, as set in renderAlert and
		// renderSiren.
		switch ((Integer) compoundButton.getTag()) {
			case 0:
				isSetDone = false;
				showProgress("", Func.getString(AlertSettings.this, R.string.setting));
				handler.postDelayed(runSetTimeout, TIMEOUT);
				isCheckChanged = isChecked;
				// The platform notification change goes out at once. The SETUP_DONE or SETUP_ERROR
				// event that follows decides whether the new state is saved or reverted.
				setNotification(sCam, isChecked);

				// Alert switched off
				if (!isChecked) {
					isAltSwOn = false;
					isSetAltSw = true;
					ntilApp.CPlatformSendProtocolCommand(sCam + "@talitor.norvevia.net", sACC, sPW,
							String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_INTR, "00"));
				} else {
					// Turning alerts on sends "01" when geo and the switch are both off, and "00"
					// when geo is on and the switch is off. If the switch is already on, no
					// intrusion command is sent and only the notification reply is awaited.
					if (!isGeoOn && !isAltSwOn) {
						isAltSwOn = true;
						isSetAltSw = true;
						ntilApp.CPlatformSendProtocolCommand(sCam + "@talitor.norvevia.net", sACC, sPW,
								String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_INTR, "01"));
					} else if (isGeoOn && !isAltSwOn) {
						isAltSwOn = false;
						isSetAltSw = true;
						ntilApp.CPlatformSendProtocolCommand(sCam + "@talitor.norvevia.net", sACC, sPW,
								String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_INTR, "00"));
					}
				}
				break;
			case 1:
				isSetDone = false;
				isSetAltSw = false;
				showProgress("", Func.getString(AlertSettings.this, R.string.setting));
				handler.postDelayed(runSetTimeout, TIMEOUT);
				// "03" turns the siren on and "02" turns it off. GET_SIREN replies ending in "3"
				// are read as on.
				if (isChecked) {
					ntilApp.CPlatformSendProtocolCommand(sCam + "@talitor.norvevia.net", sACC, sPW,
							String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_SIREN, "03"));

				} else {
					ntilApp.CPlatformSendProtocolCommand(sCam + "@talitor.norvevia.net", sACC, sPW,
							String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_SIREN, "02"));
				}
				break;
		}
	}

	// Render UI
	private void renderUI() {
		// Every size on the screen is derived from the screen width and height returned here.
		Pair<Integer, Integer> wh = Func.getWH(this);
		mWidth = wh.first;
		mHeight = wh.second;
		renderNav(mWidth, bl.result_nav(mWidth));
		renderAlert(mWidth, mHeight);
		renderLocation(mWidth, mHeight);
		renderSensitivity(mWidth, mHeight);
		renderSiren(mWidth, mHeight);
		renderNote(mWidth, mHeight);
	}

	private void renderNav(int w, int h) {
		Pair<Integer, Integer> btnSz = Func.getBtnSz(w, h);
		int sz = Func.getNavFontSz(w);
		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = h;
		btnExit.setText(Func.getString(this, R.string.exit));
		btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		btnExit.getLayoutParams().width = btnSz.first;
		btnExit.getLayoutParams().height = btnSz.second;
		btnEmp.setClickable(false);
		btnEmp.getLayoutParams().width = 0;
		btnEmp.getLayoutParams().height = 0;
	}

	private void renderAlert(int w, int h) {
		// Each row is one fourteenth of the screen height and its text one third of that. For a
		// 720×1400 screen the row is 100 px, and the toggle is 90 px wide and 90*93/153 = 54 px
		// high.
		int rH = h / 14;
		int rW = w * 2 / 3;
		int bW = w / 8;
		rl_sw.getLayoutParams().height = rH;
		txtAltSet.setText(Func.getString(this, R.string.alt_enable));
		txtAltSet.getLayoutParams().width = rW;
		txtAltSet.getLayoutParams().height = rH;
		txtAltSet.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, rH / 3));
		toggleAlt.getLayoutParams().width = bW;
		toggleAlt.getLayoutParams().height = bW * 93 / 153;
		toggleAlt.setOnCheckedChangeListener(this);
		toggleAlt.setTag(0);
	}

	private void renderLocation(int w, int h) {
		int rH = h / 14;
		int rW = w * 2 / 3;
		int bW = w / 4;
		int iconSz = rH * 3 / 4;
		rl_loc.getLayoutParams().height = rH;
		txtLocation.setText(Func.getString(this, R.string.prox_setting));
		// The text takes two thirds plus a quarter of the width, minus the icon. For 720×1400 that
		// is 480 + 180 − 75 = 585 px.
		txtLocation.getLayoutParams().width = rW + bW - iconSz;
		txtLocation.getLayoutParams().height = rH;
		txtLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, rH / 3));
		imgArrow.getLayoutParams().width = iconSz;
		imgArrow.getLayoutParams().height = iconSz;

	}

	private void renderSensitivity(int w, int h) {
		int rH = h / 14;
		int rW = w / 2;
		int bW = w * 5 / 12;
		rl_sen.getLayoutParams().height = rH;
		txtSensitivity.setText(Func.getString(this, R.string.mo_sen));
		txtSensitivity.getLayoutParams().width = rW;
		txtSensitivity.getLayoutParams().height = rH;
		txtSensitivity.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, rH / 3));
		adptSensitivity = new ArrayAdapter<>(this, R.layout.custom_spinner, Func.getStringArray(this,
				R.array.sen_items));
		adptSensitivity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSensitivity.getLayoutParams().width = bW;
		spSensitivity.getLayoutParams().height = rH;
		// The wrapper adds a placeholder row ahead of sen_items, so each real item sits one
		// position higher than its index in the array.
		spSensitivity.setAdapter(new NothingSelectedSpinnerAdapter(adptSensitivity,
				R.layout.contact_spinner_row_nothing_selected,
				this));
		// The spinner starts on the placeholder with tag 0, so the first real selection differs
		// from the tag.
		spSensitivity.setSelection(0, true);
		spSensitivity.setTag(0);
	}

	private void renderSiren(int w, int h) {
		int rH = h / 14;
		int rW = w * 2 / 3;
		int bW = w / 8;
		rl_siren.getLayoutParams().height = rH;
		txtSiren.setText(Func.getString(this, R.string.siren_enable));
		txtSiren.getLayoutParams().width = rW;
		txtSiren.getLayoutParams().height = rH;
		txtSiren.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, rH / 3));
		toggleSiren.getLayoutParams().width = bW;
		toggleSiren.getLayoutParams().height = bW * 93 / 153;
		toggleSiren.setOnCheckedChangeListener(this);
		toggleSiren.setTag(1);
	}

	private void renderNote(int w, int h) {
		int rH = h / 14;
		txtNote.getLayoutParams().width = w;
		txtNote.getLayoutParams().height = rH;
		// The integer arithmetic runs left to right. For a width of 720, 72*3/8 = 27 px before
		// conversion.
		txtNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, w / 10 * 3 / 8));
		txtContent.getLayoutParams().width = w;
		// The content text fills the height that remains below the status bar and six rows.
		txtContent.getLayoutParams().height = h - (Func.getStatusBarH(this) + (rH * 6));
		txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, w / 10 * 3 / 10));
	}

	private void startGetParams() {
		// The query thread starts only when the camera ID, account and password are all known.
		if (sCam != null && sACC != null && sPW != null) {
			new Thread(runGetParam).start();
		}
	}

	private void setNotification(String cam, boolean on) {
		String camID = cam + "@talitor.norvevia.net";
		if (ntilApp != null) {
			ntilApp.CPlatformSetNotification(camID, on ? 1 : 0);
		}
	}

	private void showProgress(String title, String msg) {
		if (proDlg != null) {
			proDlg.setTitle(title);
			proDlg.setMessage(msg);
			proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			proDlg.setCancelable(false);
			proDlg.setCanceledOnTouchOutside(false);
			// A second set while the dialog is up reuses it and only updates the message.
			if (!proDlg.isShowing()) {
				proDlg.show();
			}
		}
	}

	private void dismissProgress() {
		if (proDlg != null) {
			proDlg.dismiss();
		}
	}

	/**
	 * The handler is built in a field initializer, on the thread that constructs the activity, so
	 * its callback runs there. Returning false lets Handler.handleMessage run too.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case SETUP_DONE:
					// The requested state is saved as "true" or "false" and the location row is
					// enabled to match.
					sNoti = Boolean.toString(isCheckChanged);
					prefMgr.saveNotification(sCam, sNoti);
					if (Boolean.valueOf(sNoti)) {
						isAltSwOn = true;
						imgArrow.setClickable(true);
						txtLocation.setTextColor(Color.BLACK);
					} else {
						isAltSwOn = false;
						imgArrow.setClickable(false);
						txtLocation.setTextColor(Color.LTGRAY);
					}
					dismissProgress();
					// Removing the pending timeout keeps it from also reporting failure.
					handler.removeCallbacks(runSetTimeout);
					ShowToast.show(AlertSettings.this, Func.getString(AlertSettings.this, R.string.done));
					break;
				case SETUP_ERROR:
					// The toggle goes back to the opposite of the request with the listener
					// detached, so no new command is sent. The preference is not written.
					if (isCheckChanged) {
						sNoti = Boolean.toString(false);
						isAltSwOn = false;
						toggleAlt.setOnCheckedChangeListener(null);
						toggleAlt.setChecked(false);
						toggleAlt.setOnCheckedChangeListener(AlertSettings.this);
					} else {
						sNoti = Boolean.toString(true);
						isAltSwOn = true;
						toggleAlt.setOnCheckedChangeListener(null);
						toggleAlt.setChecked(true);
						toggleAlt.setOnCheckedChangeListener(AlertSettings.this);
					}
					dismissProgress();
					handler.removeCallbacks(runSetTimeout);
					ShowToast.show(AlertSettings.this, Func.getString(AlertSettings.this, R.string.failed));
					break;
				case GET_SEN:
					// Spinner item 0 is the nothing-selected row
					spSensitivity.setSelection(Integer.valueOf(sensitivityItem) + 1);
					spSensitivity.setTag(Integer.valueOf(sensitivityItem) + 1);
					break;
				case SET_EXT_DONE:
					ShowToast.show(AlertSettings.this, Func.getString(AlertSettings.this, R.string.done));
					break;
				case GET_SIREN:
					toggleSiren.setOnCheckedChangeListener(null);
					toggleSiren.setChecked(isSirenOn);
					toggleSiren.setOnCheckedChangeListener(AlertSettings.this);
					break;
			}
			return false;
		}
	});

	Runnable runSetTimeout = new Runnable() {

		@Override
		public void run() {
			// Runs TIMEOUT ms after a set on the handler's thread. A reply that set isSetDone
			// makes it do nothing.
			if (!isSetDone) {
				dismissProgress();
				ShowToast.show(AlertSettings.this, Func.getString(AlertSettings.this, R.string.failed));
				if (isSetAltSw) {
					if (isCheckChanged) {
						sNoti = Boolean.toString(false);
						isAltSwOn = false;
						toggleAlt.setOnCheckedChangeListener(null);
						toggleAlt.setChecked(false);
						toggleAlt.setOnCheckedChangeListener(AlertSettings.this);
					} else {
						sNoti = Boolean.toString(true);
						isAltSwOn = true;
						toggleAlt.setOnCheckedChangeListener(null);
						toggleAlt.setChecked(true);
						toggleAlt.setOnCheckedChangeListener(AlertSettings.this);
					}
				}
			}
		}
	};

	Runnable runGetParam = new Runnable() {

		@Override
		public void run() {
			// Runs on its own thread. The siren is queried only when its row is visible.
			if (rl_siren.getVisibility() == View.VISIBLE) {
				ntilApp.CPlatformSendProtocolCommand(
						sCam + "@talitor.norvevia.net", sACC, sPW,
						Talitor_Command.CMD_GET_SIREN);
			}

			String[] cmds = new String[]{Talitor_Command.CMD_GET_SEN,
					Talitor_Command.CMD_GET_INTR};
			for (String cmd : cmds) {
				try {
					// There is a 500 ms pause before each of the two queries, so sensitivity and
					// intrusion requests go out spaced apart.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				ntilApp.CPlatformSendProtocolCommand(
						sCam + "@talitor.norvevia.net", sACC, sPW, cmd);
			}

		}
	};

	/**
	 * Waits 500 ms off the calling thread, then calls setIntr with the code passed by ackParser.
	 */
	public class IntrTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... types) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			setIntr(types[0]);
			return null;
		}
	}

	/**
	 * Brings the camera's intrusion switch in line with the stored notification flag. Code 0
	 * (camera on) sends "00" if notifications are off. Code 1 (camera off) sends "01" only if geo
	 * is off and notifications are on. In every other case nothing is sent.
	 */
	private void setIntr(int type) {
		if (type == 0) {
			if (!Boolean.valueOf(sNoti)) {
				isSetAltSw = true;
				isAltSwOn = false;
				ntilApp.CPlatformSendProtocolCommand(
						sCam + "@talitor.norvevia.net", sACC, sPW,
						String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_INTR, "00"));
			}
		} else if ((type == 1)) {
			if (!isGeoOn) {
				if (Boolean.valueOf(sNoti)) {
					isSetAltSw = true;
					isAltSwOn = true;
					ntilApp.CPlatformSendProtocolCommand(
							sCam + "@talitor.norvevia.net", sACC, sPW,
							String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_INTR, "01"));
				}
			}
		}
	}

	// ==============================ACK PARSER========================================
	private C2CListener c2CListener = new C2CListener() {

		@Override
		protected void receiveMessage(C2CEvent event) {
			// The setup events are mapped to handler codes and all other events are ignored.
			switch (event) {
				case C2C_SETUP_DONE:
					sendMsg2Hdr(SETUP_DONE);
					break;
				case C2C_SETUP_ERROR:
					sendMsg2Hdr(SETUP_ERROR);
					break;
				default:
					break;
			}
		}

		@Override
		protected void receiveCommand(C2CChannel channel, C2CCommand command) {
			String cmd;
			// String commands from protocol and RTP channels are parsed the same way. Other
			// combinations are dropped.
			if (channel instanceof ProtocolChannel && command instanceof StringCommand) {
				cmd = ((StringCommand) command).getCommand();
				Log.d(TAG, "<<< receiveCommand p: " + cmd);
				ackParser(cmd);
			} else if (channel instanceof RTPChannel && command instanceof StringCommand) {
				cmd = ((StringCommand) command).getCommand();
				Log.d(TAG, "<<< receiveCommand r: " + cmd);
				ackParser(cmd);
			}
		}

		@Override
		protected void receiveVideo(final MediaFrame frame) {

		}

		@Override
		protected void receiveAudio(final MediaFrame frame) {

		}
	};

	/**
	 * The message is queued to handler so that view work runs on the handler's thread rather than
	 * the caller's.
	 */
	private void sendMsg2Hdr(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	private void ackParser(String ack) {
		// Replies without ':' are ignored. status[1] is the text after the first ':', and query
		// replies read only its last character. The checks run in order, so the first command name
		// found in the reply decides the branch.
		if (ack.contains(":")) {
			String status[] = ack.split(":");
			if (ack.contains(Talitor_Command.CMD_GET_SEN)) {
				// A sensitivity reply also ends any pending set, so a timeout that is already
				// scheduled will not report failure.
				isSetDone = true;
				sensitivityItem = status[1].substring(status[1].length() - 1);
				sendMsg2Hdr(GET_SEN);
			} else if (ack.contains(Talitor_Command.CMD_GET_INTR)) {
				// A value ending in "1" means the switch is on and schedules setIntr(0). Any other
				// value schedules setIntr(1).
				if (status[1].substring((status[1].length() - 1)).equals("1")) {
					isAltSwOn = true;
					new IntrTask().execute(0);
				} else {
					isAltSwOn = false;
					new IntrTask().execute(1);
				}
			} else if (ack.contains(Talitor_Command.CMD_GET_SIREN)) {
				if (status[1].substring((status[1].length() - 1)).equals("3")) {
					isSirenOn = true;
				} else {
					isSirenOn = false;
				}
				sendMsg2Hdr(GET_SIREN);
			} else if (ack.contains("TalitorCMD_SetExt_PARAM:")) {
				// Counted only for a set other than the alert switch whose value starts with "2",
				// and only once per set. For example, "TalitorCMD_SetExt_PARAM:2…" ends a
				// sensitivity or siren set.
				if (!isSetAltSw && (status[1].substring(0, 1).equals("2")) && !isSetDone) {
					isSetDone = true;
					dismissProgress();
					handler.removeCallbacks(runSetTimeout);
					sendMsg2Hdr(SET_EXT_DONE);
				}
			}
		}
	}


}
