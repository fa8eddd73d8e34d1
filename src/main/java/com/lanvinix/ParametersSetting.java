/*
 * Reads a camera's recording settings over the C2C messaging layer, shows them in eight spinners
 * and writes the edited set back. onCreate builds the views, then starts a thread that resends a
 * get-all command every 10 s. Replies reach c2CListener, which is registered only between onStart
 * and onStop, and pass through ackParser and paramParser. The handler then moves the spinners to
 * the reported values. Spinner listeners keep the outgoing values in cSetALL and four bit digits;
 * the confirm button starts SetAllTask, which packs them into a 12-character payload and resends
 * it until an ack or the 30 s timeout. Volatile flags shared across these threads end both resend
 * loops.
 */
package com.lanvinix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dialog.DialogMgmt;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.ProtocolChannel;
import com.norvevia.c2c.RTPChannel;
import com.norvevia.c2c.StringCommand;
import com.cynonix_message.MessageDefinition;

import ez.see.R;

import java.util.Locale;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.PrefManager;
import ntil.util.BannerLayout;

@SuppressWarnings("deprecation")
@SuppressLint("DefaultLocale")
public class ParametersSetting extends Activity {

	/**
	 * Length of the set-all payload after the command prefix: six values, each preceded by '0'.
	 */
	private static final int PARAM_LEN = 12;
	/**
	 * Handler message codes: GET_PARAMS applies a parsed reply to the spinners, DONE shows the
	 * success toast.
	 */
	private static final int GET_PARAMS = 1;
	private static final int DONE = 0;
	/**
	 * Set-all timeout in ms; the get-all timeout is this minus 10000, so 20 s.
	 */
	private static final int TIMEOUT = 30000;

	String[] sFrameRate;

	TextView txt_frame, txt_resolution, txt_pir, txt_motion, txt_storage,
			txtLED, txtMic, txtBzer;
	Spinner sp_frame, sp_resolution, sp_pir, sp_motion, sp_storage,
			sp_led, sp_ado, sp_bz;
	Button btnExit, btnEmp, btnSetAll;
	RelativeLayout rl_nav;
	LinearLayout ll_frame, ll_resolution, ll_pir, ll_motion,
			ll_storage, ll_led, ll_mic, ll_bz;
	ArrayAdapter<String> adptFrame, adptResol, adptPIR, adptMotion,
			adptStorage, adptLED, adptAdo, adptBz;
	DialogMgmt dlgMgmt;
	ProgressDialog proDlg;
	/**
	 * Read and written across the main thread, the get thread, the SetAllTask worker and the
	 * listener callbacks; volatile so each resend loop sees a change at its next check. The done
	 * flags are set by ackParser, the timeout flags by the two timeout runnables.
	 */
	volatile boolean isGetDone, isSetDone, isGetTimeout, isSetTimeout;
	MessageDefinition msgDef;
	Thread thread;

	/**
	 * Camera id from the intent extras, plus its account and password from preferences; all three
	 * are needed before any command is sent. sParams holds the raw settings string from the last
	 * get-all reply.
	 */
	String sCam, sACC, sPW, sParams, sMainFw, MBVer;
	/**
	 * Main-board mode from the last reply; PIR_MODE enables the PIR spinner, and any other value
	 * enables the motion spinner.
	 */
	int MBMode;
	BannerLayout bl;
	SetAllTask setAllTask;

	NtilApplication ntilApp;
	PrefManager prefMgr;

	ParameterParser parser;

	/**
	 * Slot indices into cSetALL, which are also the order of the values in the set-all payload.
	 */
	interface ConfigItems {
		int FrameRate = 0;
		int Resolution = 1;
		int Quality = 2;
		int PIRPostRecording = 3;
		int MotionPostRecording = 4;
		int StorageMode = 5;
	}

	static final int PIR_MODE = 1;

	/**
	 * Outgoing values as ASCII digits, one per ConfigItems slot, written by the spinner listeners
	 * and, for StorageMode, by SetAllTask.
	 */
	char[] cSetALL = new char[6];
	/**
	 * Single binary digits from the storage, LED, mic and buzzer spinners, combined into one hex
	 * digit when a set-all is sent.
	 */
	String stor_digit = "0", led_digit = "0", ado_digit = "0", bz_digit = "0";
	/**
	 * Row labels in display order; only indices 0 and 1 line up with ConfigItems, and the other
	 * rows use literal indices 2 to 7.
	 */
	String param_items[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep the status bar visible, no title bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera_settings);
		// findViews must run before initData, whose setSpinner attaches adapters to the spinners;
		// renderUI needs param_items from initData, and the fetch starts last, once the dialog
		// exists.
		findViews();
		initData();
		setListener();
		renderUI();
		startGetParams();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Replies are parsed only while registered, so a reply that arrives while the activity is
		// stopped is not handled here, and the pending timeout may then report failure.
		ntilApp.addC2CListener(c2CListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ntilApp.removeC2CListener(c2CListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses and nulls proDlg, so showProgress and dismissProgress are no-ops afterwards.
		// Also cancels a running SetAllTask and interrupts the get thread.
		releaseObj();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		switch (id) {
		// The up button closes the screen just as the exit button does.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void findViews() {
		rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);
		btnExit = (Button) findViewById(R.id.nav_btn1);
		btnEmp = (Button) findViewById(R.id.nav_btn2);
		ll_frame = (LinearLayout) findViewById(R.id.cam_set_frame_rate);
		ll_resolution = (LinearLayout) findViewById(R.id.cam_set_resolution);
		ll_pir = (LinearLayout) findViewById(R.id.cam_set_pir);
		ll_motion = (LinearLayout) findViewById(R.id.cam_set_motion);
		ll_storage = (LinearLayout) findViewById(R.id.cam_set_storage);
		ll_led = (LinearLayout) findViewById(R.id.cam_set_led);
		ll_mic = (LinearLayout) findViewById(R.id.cam_set_mic);
		ll_bz = (LinearLayout) findViewById(R.id.cam_set_bzer);
		txt_frame = (TextView) findViewById(R.id.cam_set_txt_frame);
		txt_resolution = (TextView) findViewById(R.id.cam_set_txt_resolution);
		txt_pir = (TextView) findViewById(R.id.cam_set_txt_pir);
		txt_motion = (TextView) findViewById(R.id.cam_set_txt_motion);
		txt_storage = (TextView) findViewById(R.id.cam_set_txt_storage);
		txtLED = (TextView) findViewById(R.id.cam_set_txt_led);
		txtMic = (TextView) findViewById(R.id.cam_set_txt_mic);
		txtBzer = (TextView) findViewById(R.id.cam_set_txt_bzer);
		sp_frame = (Spinner) findViewById(R.id.cam_set_sp_frame);
		sp_resolution = (Spinner) findViewById(R.id.cam_set_sp_resolution);
		sp_pir = (Spinner) findViewById(R.id.cam_set_sp_pir);
		sp_motion = (Spinner) findViewById(R.id.cam_set_sp_motion);
		sp_storage = (Spinner) findViewById(R.id.cam_set_sp_storage);
		sp_led = (Spinner) findViewById(R.id.cam_set_sp_led);
		sp_ado = (Spinner) findViewById(R.id.cam_set_sp_mic);
		sp_bz = (Spinner) findViewById(R.id.cam_set_sp_bzer);
		btnSetAll = (Button) findViewById(R.id.cam_set_btn_setall);
	}

	private void initData() {
		ntilApp = (NtilApplication) getApplicationContext();
		prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));
		parser = new ParameterParser();
		msgDef = new MessageDefinition();
		dlgMgmt = new DialogMgmt(this);
		proDlg = new ProgressDialog(this);
		bl = new BannerLayout();
		param_items = getResources().getStringArray(R.array.param_items);
		// Must run before setSpinner, which builds the frame adapter from sFrameRate.
		getBundle();
		setSpinner();
	}

	private void getBundle() {
		Bundle bundle = getIntent().getExtras();
		// Without extras sCam stays null, so startGetParams sends nothing.
		if (bundle != null) {
			sCam = bundle.getString("CameraID");
			// Account and password are looked up per camera id in shared preferences.
			sACC = prefMgr.readACC(sCam);
			sPW = prefMgr.readPW(sCam);
			if (bundle.getBoolean("NewFPS"))
				sFrameRate = Func.getStringArray(this, R.array.frame_items2);
			else
				sFrameRate = Func.getStringArray(this, R.array.frame_items1);
		}
	}

	/**
	 * As an instance initializer this array exists before onCreate calls setSpinner; resolution
	 * digits are index + 2, so D1 is sent as '2' and HD as '3'.
	 */
	String[] sResolution = { "D1", "HD" };

	private void setListener() {
		btnExit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSetAll.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress("", Func.getString(ParametersSetting.this, R.string.setting));
				// The timeout is posted on every press, while startSetAllTask starts a task only
				// when none is running.
				handler.postDelayed(runSetAllTimeout, TIMEOUT);
				startSetAllTask();
			}
		});
		sp_frame.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				int i = position - 1;
				if (i < 0)
					i = 0;
				// Position 3 gives i = 2 and stores '3'. Positions 0 and 1 both store '1'.
				cSetALL[ConfigItems.FrameRate] = (char) (i + 0x30 + 1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		sp_resolution.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				int i = position - 1;
				if (i < 0)
					i = 0;
				// Position 1 (D1) stores '2' and position 2 (HD) stores '3'; quality is always
				// sent as '2'.
				cSetALL[ConfigItems.Resolution] = (char) ((i + 2) + 0x30);
				cSetALL[ConfigItems.Quality] = '2';
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		sp_pir.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				int i = position - 1;
				if (i < 0)
					i = 0;
				// Position p stores digit p - 1, so position 2 sends '1'; positions 0 and 1 both
				// send '0'.
				cSetALL[ConfigItems.PIRPostRecording] = (char) (i + 0x30);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		sp_motion.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				int i = position - 1;
				if (i < 0)
					i = 0;
				// Same mapping as the PIR spinner.
				cSetALL[ConfigItems.MotionPostRecording] = (char) (i + 0x30);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		sp_storage.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				int i = position - 1;
				if (i < 0)
					i = 0;
				// Kept as a string so SetAllTask can concatenate it with the other three bit
				// digits.
				stor_digit = String.valueOf(i);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		sp_led.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				int i = position - 1;
				if (i < 0)
					i = 0;
				// Same one-digit mapping as storage: position 2 gives "1", positions 0 and 1 give
				// "0".
				led_digit = String.valueOf(i);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		sp_ado.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				int i = position - 1;
				if (i < 0)
					i = 0;
				ado_digit = String.valueOf(i);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		sp_bz.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				int i = position - 1;
				if (i < 0)
					i = 0;
				bz_digit = String.valueOf(i);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	private void renderUI() {
		// Screen width and height come from Func.getWH; the nav bar height comes from the banner
		// layout for that width.
		Pair<Integer, Integer> p = Func.getWH(this);
		renderNav(p.first, bl.result_nav(p.first));
		renderParams(p.first, p.second);
	}

	private void renderNav(int w, int h) {
		Pair<Integer, Integer> p = Func.getBtnSz(w, h);
		int sz = Func.getNavFontSz(w);
		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = h;
		btnExit.setText(Func.getString(this, R.string.exit));
		btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		btnExit.getLayoutParams().width = p.first;
		btnExit.getLayoutParams().height = p.second;
		// The second nav button is collapsed to zero size and made unclickable, leaving only the
		// exit button.
		btnEmp.getLayoutParams().width = 0;
		btnEmp.getLayoutParams().height = 0;
		btnEmp.setClickable(false);
	}

	private void renderParams(int w, int h) {
		// Each row is one fourteenth of the screen height, labels take half the width, and
		// spinners take four fifths of that half. For 1080 x 1920 that gives 137 px rows, 540 px
		// labels and 432 px spinners, with text at 137 / 3 = 45 px passed through Func.px2dip.
		int height = h / 14;
		int width = w / 2;
		int sp_w = width / 5 * 4;
		ll_frame.getLayoutParams().height = height;
		ll_resolution.getLayoutParams().height = height;
		ll_pir.getLayoutParams().height = height;
		ll_motion.getLayoutParams().height = height;
		ll_storage.getLayoutParams().height = height;
		ll_led.getLayoutParams().height = height;
		ll_mic.getLayoutParams().height = height;
		txt_frame.getLayoutParams().width = width;
		txt_frame.getLayoutParams().height = height;
		txt_frame.setText(param_items[ConfigItems.FrameRate]);
		txt_frame.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
		sp_frame.getLayoutParams().width = sp_w;
		sp_frame.getLayoutParams().height = height;
		txt_resolution.getLayoutParams().width = width;
		txt_resolution.getLayoutParams().height = height;
		txt_resolution.setText(param_items[ConfigItems.Resolution]);
		txt_resolution.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
		sp_resolution.getLayoutParams().width = sp_w;
		sp_resolution.getLayoutParams().height = height - 5;
		txt_pir.getLayoutParams().width = width;
		txt_pir.getLayoutParams().height = height;
		txt_pir.setText(param_items[2]);
		txt_pir.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
		sp_pir.getLayoutParams().width = sp_w;
		sp_pir.getLayoutParams().height = height - 5;
		txt_motion.getLayoutParams().width = width;
		txt_motion.getLayoutParams().height = height;
		txt_motion.setText(param_items[3]);
		txt_motion.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
		sp_motion.getLayoutParams().width = sp_w;
		sp_motion.getLayoutParams().height = height - 5;
		txt_storage.getLayoutParams().width = width;
		txt_storage.getLayoutParams().height = height;
		txt_storage.setText(param_items[4]);
		txt_storage.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
		sp_storage.getLayoutParams().width = sp_w;
		sp_storage.getLayoutParams().height = height - 5;
		txtLED.getLayoutParams().width = width;
		txtLED.getLayoutParams().height = height;
		txtLED.setText(param_items[5]);
		txtLED.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
		sp_led.getLayoutParams().width = sp_w;
		sp_led.getLayoutParams().height = height - 5;
		txtMic.getLayoutParams().width = width;
		txtMic.getLayoutParams().height = height;
		txtMic.setText(param_items[6]);
		txtMic.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
		sp_ado.getLayoutParams().width = sp_w;
		sp_ado.getLayoutParams().height = height - 5;
		txtBzer.getLayoutParams().width = width;
		txtBzer.getLayoutParams().height = height;
		txtBzer.setText(param_items[7]);
		txtBzer.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
		sp_bz.getLayoutParams().width = sp_w;
		sp_bz.getLayoutParams().height = height - 5;
		// The confirm button gets fresh LayoutParams with the spinner size and margins of 5 px
		// left and 10 px top.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				sp_w, height - 5);
		ll.setMargins(5, 10, 0, 0);
		btnSetAll.setLayoutParams(ll);
		btnSetAll.setText(Func.getString(this, R.string.confirm));
		btnSetAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height / 3));
	}

	private void setSpinner() {
		adptFrame = new ArrayAdapter<String>(this, R.layout.custom_spinner, sFrameRate);
		adptFrame.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each spinner wraps its ArrayAdapter in NothingSelectedSpinnerAdapter; the listeners and
		// the handler treat data item k as spinner position k + 1.
		sp_frame.setAdapter(new NothingSelectedSpinnerAdapter(adptFrame, R.layout.contact_spinner_row_nothing_selected, this));

		adptResol = new ArrayAdapter<String>(this, R.layout.custom_spinner, sResolution);
		adptResol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_resolution.setAdapter(new NothingSelectedSpinnerAdapter(adptResol, R.layout.contact_spinner_row_nothing_selected, this));

		adptPIR = new ArrayAdapter<String>(this, R.layout.custom_spinner, Func.getStringArray(this, R.array.pir_items));
		adptPIR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_pir.setAdapter(new NothingSelectedSpinnerAdapter(adptPIR, R.layout.contact_spinner_row_nothing_selected, this));

		adptMotion = new ArrayAdapter<String>(this, R.layout.custom_spinner, Func.getStringArray(this, R.array.mo_items));
		adptMotion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_motion.setAdapter(new NothingSelectedSpinnerAdapter(adptMotion, R.layout.contact_spinner_row_nothing_selected, this));

		adptStorage = new ArrayAdapter<String>(this, R.layout.custom_spinner, Func.getStringArray(this, R.array.storage_items));
		adptStorage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_storage.setAdapter(new NothingSelectedSpinnerAdapter(adptStorage, R.layout.contact_spinner_row_nothing_selected, this));

		adptLED = new ArrayAdapter<String>(this, R.layout.custom_spinner, Func.getStringArray(this, R.array.off_on));
		adptLED.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_led.setAdapter(new NothingSelectedSpinnerAdapter(adptLED, R.layout.contact_spinner_row_nothing_selected, this));

		adptAdo = new ArrayAdapter<String>(this, R.layout.custom_spinner, Func.getStringArray(this, R.array.off_on));
		adptAdo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_ado.setAdapter(new NothingSelectedSpinnerAdapter(adptAdo, R.layout.contact_spinner_row_nothing_selected, this));

		adptBz = new ArrayAdapter<String>(this, R.layout.custom_spinner, Func.getStringArray(this, R.array.off_on));
		adptBz.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_bz.setAdapter(new NothingSelectedSpinnerAdapter(adptBz, R.layout.contact_spinner_row_nothing_selected, this));
	}

	private void releaseObj() {
		// Dismissal must happen before proDlg is nulled; in the other order dismissProgress would
		// return early and leave the dialog showing.
		dismissProgress();
		prefMgr = null;
		parser = null;
		msgDef = null;
		dlgMgmt = null;
		proDlg = null;
		bl = null;
		if (setAllTask != null) {
			// cancel(true) interrupts the worker's sleep, which makes doInBackground return.
			setAllTask.cancel(true);
			setAllTask = null;
		}
		if (thread != null) {
			// The interrupt ends the get thread's sleep and returns from getAllRun.
			thread.interrupt();
			thread = null;
		}
	}

	private void startGetParams() {
		// Without a camera id and credentials, no request is sent and no dialog or timeout is
		// started.
		if (sCam == null || sACC == null || sPW == null)
			return;
		showProgress("", Func.getString(this, R.string.getting_params));
		thread = new Thread(getAllRun);
		// getAllTimeout goes through the handler, so its dialog dismissal and failure toast run on
		// the handler's thread.
		handler.postDelayed(getAllTimeout, TIMEOUT - 10000);
		thread.start();
	}

	private void showProgress(String title, String msg) {
		if (proDlg == null)
			return;
		proDlg.setTitle(title);
		proDlg.setMessage(msg);
		proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the dialog closes only through dismissProgress, which is called from
		// an ack, a timeout or releaseObj.
		proDlg.setCancelable(false);
		proDlg.setCanceledOnTouchOutside(false);
		// One dialog is reused; a second call only replaces its title and message.
		if (!proDlg.isShowing())
			proDlg.show();
	}

	private void dismissProgress() {
		if (proDlg == null)
			return;
		proDlg.dismiss();
	}

	Runnable getAllRun = new Runnable() {
		@Override
		public void run() {
			// Resends every 10 s until a reply sets isGetDone, getAllTimeout sets isGetTimeout or
			// releaseObj interrupts it. With the 20 s timeout that is two or three sends.
			do {
				// The address is the camera id with a relay domain appended; set-all uses the same
				// address form.
				ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example", sACC, sPW, "TalitorCMD_GetALL_PARAM");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			} while (isGetTimeout != true && isGetDone != true);
		}
	};

	Runnable getAllTimeout = new Runnable() {
		@Override
		public void run() {
			// If a reply already set isGetDone this does nothing; otherwise the flag stops
			// getAllRun at its next check.
			if (!isGetDone) {
				isGetTimeout = true;
				dismissProgress();
				ShowToast.show(ParametersSetting.this, Func.getString(ParametersSetting.this, R.string.getting_f));
			}
		}
	};

	Runnable runSetAllTimeout = new Runnable() {
		@Override
		public void run() {
			// Does nothing once an ack has set isSetDone; that ack also removes this callback.
			if (!isSetDone) {
				isSetTimeout = true;
				dismissProgress();
				ShowToast.show(ParametersSetting.this, Func.getString(ParametersSetting.this, R.string.failed));
			}
		}
	};

	private void startSetAllTask() {
		// Only one task runs at a time; setAllTask is cleared by stopSetAllTask, so the next press
		// can start a new one.
		if (setAllTask == null) {
			setAllTask = new SetAllTask();
			setAllTask.execute();
		}
	}

	private void stopSetAllTask() {
		if (setAllTask != null) {
			// The null check makes the second of the two calls, from the ack and from
			// onPostExecute, do nothing.
			if (!setAllTask.isCancelled())
				setAllTask.cancel(true);
			setAllTask = null;
		}
	}

	class SetAllTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			// Clears setAllTask once the loop has ended, so a later press starts a fresh task.
			stopSetAllTask();
			super.onPostExecute(result);
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Both flags are reset here, so an ack or timeout from an earlier run does not end
			// this one.
			isSetDone = false;
			isSetTimeout = false;
			// buzzer, mic, LED and storage flags packed as bits into one hex digit
			String flags = bz_digit + ado_digit + led_digit + stor_digit;
			// Bits in the order buzzer, mic, LED, storage: for example "1010" is read in base 2 as
			// 10 and sent as 'A', and "0011" is sent as '3'.
			cSetALL[ConfigItems.StorageMode] = Integer.toHexString(Integer.parseInt(flags, 2))
					.toUpperCase(Locale.US).charAt(0);
			// Each value is preceded by '0'; for cSetALL {'3','2','2','1','0','A'} the payload is
			// "03020201000A".
			char[] payload = new char[] { '0', cSetALL[0], '0', cSetALL[1], '0',
					cSetALL[2], '0', cSetALL[3], '0', cSetALL[4], '0',
					cSetALL[5] };
			String cmd = "TalitorCMD_SetALL_PARAM:" + String.valueOf(payload);
			// payload is always 12 chars, so the cut keeps the payload at PARAM_LEN.
			if (cmd.length() > "TalitorCMD_SetALL_PARAM:".length() + PARAM_LEN)
				cmd = cmd.substring(0, "TalitorCMD_SetALL_PARAM:".length() + PARAM_LEN);
			// Resends every 10 s until an ack sets isSetDone or a cancel interrupts it. The check
			// right after sending stops the loop once runSetAllTimeout has fired at 30 s.
			do {
				ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example", sACC, sPW, cmd);
				if (isSetTimeout == true)
					break;
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			} while (isSetDone != true);
			return null;
		}
	}

	/**
	 * Built while the activity is constructed, so its messages run on that thread's looper;
	 * paramParser and ackParser send GET_PARAMS and DONE here instead of changing spinners or
	 * showing toasts themselves.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int sel_frame, sel_resolution, sel_pir, sel_motion;
			String flags;
			switch (msg.what) {
			case DONE:
				ShowToast.show(ParametersSetting.this, Func.getString(ParametersSetting.this, R.string.done));
				break;
			case GET_PARAMS:
				// sParams holds one hex digit per value: index 0 frame, 1 resolution, 3 PIR, 4
				// motion, and the rest the flag bits; index 2 is not read.
				sel_frame = Integer.parseInt(sParams.substring(0, 1), 16);
				sel_resolution = Integer.parseInt(sParams.substring(1, 2), 16);
				sel_pir = Integer.parseInt(sParams.substring(3, 4), 16);
				sel_motion = Integer.parseInt(sParams.substring(4, 5), 16);
				// Digit d selects position d, which the frame listener turns back into d.
				if (sel_frame < sFrameRate.length)
					sp_frame.setSelection(sel_frame + 1 - 1);
				else
					sp_frame.setSelection(sel_frame);
				// Resolution '2' selects position 1 (D1) and '3' selects position 2 (HD), matching
				// the listener; larger digits leave the spinner unchanged.
				if ((sel_resolution - 2) < sResolution.length)
					sp_resolution.setSelection(sel_resolution - 2 + 1);
				// The flag hex is turned into a binary string, read as a decimal number and
				// zero-padded to four digits: 'A' gives "1010", and '3' gives "11" and then
				// "0011". Characters 0 to 3 are buzzer, mic, LED and storage, the same order in
				// which SetAllTask packs them.
				flags = String.format(Locale.US, "%04d", Integer.valueOf(Integer.toBinaryString(Integer.parseInt(sParams.substring(5), 16))));
				// Each bit b selects position b + 1, which the listener maps back to b.
				sp_storage.setSelection(Integer.valueOf(flags.substring(3, 4)) + 1);
				sp_led.setSelection(Integer.valueOf(flags.substring(2, 3)) + 1);
				sp_ado.setSelection(Integer.valueOf(flags.substring(1, 2)) + 1);
				sp_bz.setSelection(Integer.valueOf(flags.substring(0, 1)) + 1);
				// Only one of PIR and motion post-recording is editable for a given board mode;
				// the other spinner is greyed and disabled, and its slot is forced to '0' in what
				// is sent.
				if (MBMode == PIR_MODE) {
					sp_pir.setSelection(sel_pir + 1);
					txt_motion.setTextColor(Color.GRAY);
					sp_motion.setEnabled(false);
					sp_motion.setClickable(false);
					cSetALL[ConfigItems.MotionPostRecording] = '0';
				} else {
					sp_motion.setSelection(sel_motion + 1);
					txt_pir.setTextColor(Color.GRAY);
					sp_pir.setEnabled(false);
					sp_pir.setClickable(false);
					cSetALL[ConfigItems.PIRPostRecording] = '0';
				}
				break;
			default:
				break;
			}
			// Returning false lets Handler also call its own handleMessage, which is not
			// overridden here.
			return false;
		}
	});

	/**
	 * Ignores any text without a colon. A get-all reply counts unless it also contains
	 * CMD_GetFunc. A set-all reply counts as success only when the text between its first and
	 * second colon starts with '2'; other replies are left to the resend loop and the timeout.
	 */
	private void ackParser(String ack) {
		if (!ack.contains(":"))
			return;
		String[] status = ack.split(":");
		if (ack.contains("TalitorCMD_GetALL_PARAM")) {
			if (!ack.contains("CMD_GetFunc")) {
				isGetDone = true;
				dismissProgress();
				paramParser(ack);
			}
		} else if (ack.contains("TalitorCMD_SetALL_PARAM:")) {
			if (status[1].substring(0, 1).equals("2")) {
				isSetDone = true;
				stopSetAllTask();
				// Removes every pending post of the set timeout, including those from repeated
				// presses.
				handler.removeCallbacks(runSetAllTimeout);
				dismissProgress();
				sendMsg2Hdr(DONE);
			}
		}
	}

	private C2CListener c2CListener = new C2CListener() {
		@Override
		protected void receiveMessage(C2CEvent event) {
		}
		@Override
		protected void receiveCommand(C2CChannel channel, C2CCommand command) {
			// String commands from either the protocol or the RTP channel go through the same
			// parser; other channel or command types are ignored.
			if (channel instanceof ProtocolChannel && command instanceof StringCommand) {
				ackParser(((StringCommand) command).getCommand());
			} else if (channel instanceof RTPChannel && command instanceof StringCommand) {
				ackParser(((StringCommand) command).getCommand());
			}

		}
		@Override
		protected void receiveVideo(MediaFrame frame) {
		}
		@Override
		protected void receiveAudio(MediaFrame frame) {
		}
	};

	/**
	 * The fields are filled before GET_PARAMS is sent, so the handler reads this reply's sParams
	 * and MBMode.
	 */
	private void paramParser(String params) {
		parser.parseAllParam(params);
		sParams = parser.getParams();
		sMainFw = parser.getMainFW();
		MBVer = sMainFw.substring(0, 1);
		MBMode = Integer.valueOf(parser.getMainBoardMode());
		sendMsg2Hdr(GET_PARAMS);
	}

	private void sendMsg2Hdr(int what) {
		// A new Message for each call; the handler's callback switches on its what code.
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
}
