/*
 * Lets the user pick a router network for a camera and send it the Wi-Fi settings. On creation it
 * sizes the views from the screen and registers a connectivity receiver. If WiFiTool reports a
 * current SSID, it shows that name and runs a TCP client on its own thread. The SSID button sends
 * a scan request through the application object; the C2C listener parses the reply into parallel
 * lists and SSID-keyed maps and opens a picker. The setup button builds a command from the picked
 * entry, sends it over TCP in an AsyncTask, then counts down while polling the camera status until
 * it reports success or the count reaches zero.
 */
package com.zennora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.Talitor_Command;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.ProtocolChannel;
import com.norvevia.c2c.StringCommand;

import ez.see.R;

import java.util.ArrayList;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.MainActivity;
import ntil.hikari.PrefManager;
import ntil.util.BannerLayout;

/**
 * Camera replies come through the C2C listener, and the connectivity callback tracks whether Wi-Fi
 * is up. The picker dialog calls clickItem; the TCP callbacks are empty.
 */
public class WiFiSetup extends Activity implements ConnectivityHelper, TCPClient.OnMessageReceived, WiFiClickItemInterface {
	BannerLayout bl;
	/**
	 * After renderUI, mWidth is always the shorter screen side. textFontSz is set in renderRouter
	 * and read by the render steps after it, so their order matters.
	 */
	int mWidth, mHeight, textFontSz;
	
	RelativeLayout rl_nav, rl_btn;
	LinearLayout ll_router, ll_underline, ll_cam, ll_ssid, ll_ssidpw;
	TextView txtRouter, txtCam, txtCamSsid, txtSsid, txtSsidpw;
	EditText editSsidpw;
	Button btnGetWiFi, btnSetup, btnExit;

	private static final int DEVICE_NOT_FOUND = 99;
	//dlg
	AlertDialog.Builder altDlg;

	//Network
	TCPClient tcpClient;
	/**
	 * ssids and strengths are parallel: index i in each describes the same scanned network.
	 * Strengths hold buckets 0 to 3.
	 */
	ArrayList<String> ssids;
	ArrayList<Integer> strengths;

	//WiFi Setting
	WiFiTool mTool;
	ProgressDialog proDlg; 

	//NTIL
	PrefManager prefMgr;
	/**
	 * sCam, sACC and sPW come from the intent extras and address every protocol command. sCamSid
	 * is the current SSID with any surrounding quotes removed. sSsid through sSsidChNum are filled
	 * when setup is clicked.
	 */
	String sCam, sCamSid, sACC, sPW, sSsid, sSsidPw, sSsidMode, sSsidEnc, sSsidChNum;

	//dialog
	WiFiListDialog wifiListDialog;

	//map
	WiFiMap wifiMap;

	//processing
	ProgressDialog progressDialog;
	/**
	 * cmdTask is non-null while a send task is held. cmd_wifi must be built before startCmdTask
	 * runs.
	 */
	CmdTask cmdTask;
	private String cmd_wifi;

	//connectivity receiver
	ConnectivityReceiver connectRec;
	/**
	 * Set by connectivityCallback. Status polls and the re-request after a checksum error happen
	 * only while it is true.
	 */
	boolean hasNetwork;

	/**
	 * Holds 1 after the first scan request is sent and 2 after the retry. runSSIDTimeout gives up
	 * at 2.
	 */
	int reqSSIDCount ;
	/**
	 * Countdown that starts at 99 and loses one every 1300 ms, so a full run lasts about 129
	 * seconds.
	 */
	int timer;
	
	//flag seting
	boolean isExited, isSetting=false, isClickSet = false, isGetSSID;	
	/**
	 * The first status or GET_ALL reply only fills the router label and clears this flag. Later
	 * replies are treated as the result of a setup.
	 */
	boolean is1StGet = true;


	NtilApplication ntilApp = null;
	WiFiProcessDialog wifiProgDlg;
	/**
	 * Account and password joined by a colon and passed to getCMDMsg. The value is replaced when
	 * the camera answers TalitorCMD_GetWebAccPwd with two non-empty fields.
	 */
	private String WEBAUTH = "admin:admin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, or Android throws. renderUI needs
		// the views from findViews and sCamSid from initData.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//setup layout
		setContentView(R.layout.wifi_setup);
		
		//findViews
		findViews();
		
		//init data
		initData();
		
		//set event
		setListener();

		//render UI
		renderUI();
	}

	@Override
	protected void onStart(){
		super.onStart();

	}

	@Override
	protected void onResume() {
		// The listener is registered again on every resume, and a status request follows after 1
		// s. While is1StGet is true, its reply only fills the router label.
		if(ntilApp!= null){
			ntilApp.addC2CListener(c2CListener);
			handler.postDelayed(runGetStatus, 1000);
		}
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Undoes the add in onResume so commands stop arriving while the screen is hidden.
		ntilApp.removeC2CListener(c2CListener);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Unregisters the connectivity receiver and stops the TCP client before dropping
		// references.
		unregReceiver();
		releaseObj(); 
	}


	boolean doubleBackToExitPressedOnce = false; 
	@Override
    public void onBackPressed() { 
        // A second back press within 2000 ms of the first closes the app. The first press shows a
        // toast and schedules the flag reset.
        if (doubleBackToExitPressedOnce) {
        	Func.closeAPP(this);
            super.onBackPressed(); 
        } else {
	    this.doubleBackToExitPressedOnce = true;
	    Toast.makeText(this, getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
	       
	    new Handler().postDelayed(new Runnable() { 
	    	@Override
	    	public void run() {
	    		doubleBackToExitPressedOnce=false;                       
	    	} 
	    }, 2000);
        }
    } 
	
	private void findViews(){
		rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);

		ll_router = (LinearLayout) findViewById(R.id.wifi_setup_router);
		ll_underline = (LinearLayout) findViewById(R.id.wifi_setup_ll_underline);
		ll_cam = (LinearLayout) findViewById(R.id.wifi_setup_ipcam);
		ll_ssid = (LinearLayout) findViewById(R.id.wifi_setup_ssid);
		ll_ssidpw = (LinearLayout) findViewById(R.id.wifi_setup_ssidpw);
		rl_btn = (RelativeLayout) findViewById(R.id.wifi_setup_rl_btn);
		
		txtCam = (TextView) findViewById(R.id.wifi_setup_txt_cam);
		txtCamSsid = (TextView) findViewById(R.id.wifi_setup_txt_cam_ssid);
		txtSsid = (TextView) findViewById(R.id.wifi_setup_txt_ssid);
		txtSsidpw = (TextView) findViewById(R.id.wifi_setup_txt_ssidpw);
		
		editSsidpw = (EditText) findViewById(R.id.wifi_setup_edit_ssidpw);

		btnSetup = (Button) findViewById(R.id.wifi_setup_btn_setup);
		btnGetWiFi = (Button) findViewById(R.id.wifi_setup_btn_get_wifi);
		btnExit = (Button) findViewById(R.id.nav_btn1);
		
		txtRouter = (TextView) findViewById(R.id.wifi_setup_txt_router);
	}

	private void initData(){

		// The application context must be an NtilApplication, because every camera command goes
		// through it.
		ntilApp = ((NtilApplication) getApplicationContext());

		mTool = new WiFiTool(getApplicationContext(), handler);		
		bl = new BannerLayout();		
		prefMgr = new PrefManager(WiFiSetup.this, getResources().getString(R.string.name_sharepreferences));
		proDlg = new ProgressDialog(WiFiSetup.this);

		ssids = new ArrayList<String>();
		strengths = new ArrayList<Integer>();
	
		wifiMap = new WiFiMap();
		
		getBundle();
		regReceiver();

		int ssidLen = mTool.getCurrentSsid() == null ? 0 : mTool.getCurrentSsid().length();
		if (null != mTool.getCurrentSsid() && ssidLen != 0 ) {
			sCamSid = mTool.getCurrentSsid();
			// For example, "\"Home\"" has length 6, so substring(1, 5) yields Home.
			if(sCamSid.matches("^\".+\"$"))
				sCamSid = sCamSid.substring(1, ssidLen-1);
			// The progress dialog and TCP client exist only when a current SSID was found. Without
			// them, setup sends nothing and shows no countdown.
			wifiProgDlg = new WiFiProcessDialog();
			tcpClient = new TCPClient(this);
			// tcpRun runs the client's blocking run() on a separate thread, so the UI thread is
			// not held.
			if(tcpClient.isLive)
				new Thread(tcpRun).start();
			mTool.mConfigState = WiFiTool.ConfigState.WAIT_INPUT;
		}
	}

	private void getBundle(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			sCam = bundle.getString("CameraID");
			sACC = bundle.getString("Account");
			sPW = bundle.getString("Password");
		}
	}

	private void setListener() {		
		
		btnGetWiFi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the received flag, shows a spinner and arms a 15 s timeout. The request
				// is sent on a worker thread, and reqSSIDCount is set only after the send call
				// returns.
				isGetSSID = false;
				setUIToWait(true);
				handler.postDelayed(runSSIDTimeout, 15000);
				
				new Thread(new Runnable() {				
					@Override
					public void run() {
						ntilApp.CPlatformSendProtocolCommand(sCam+"@talitor.norvevia.net",sACC,sPW, "TalitorCMD_GetWifiInfo");
						reqSSIDCount = 1;
					}
				}).start();
				
			}
		});

		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back2Main();
			}
		});

		
		btnSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SSID button's text holds the picked network. While it still shows the search
				// prompt, nothing has been picked and the click does nothing.
				sSsid = btnGetWiFi.getText().toString(); 
				if(!sSsid.equals(getResources().getString(R.string.search_ssid))){
					isClickSet = true;
					sSsidPw = editSsidpw.getText().toString();
					// Mode, encryption and channel come from the maps that insert2Map filled for
					// this SSID.
					sSsidMode = wifiMap.modeMap.get(sSsid);
					sSsidEnc = wifiMap.encMap.get(sSsid);
					sSsidChNum = wifiMap.chMap.get(sSsid);

					// A password is required unless the network is OPEN or uses WEP. For example,
					// mode WPA2PSK with encryption AES and an empty field shows the input_pwd
					// alert. An OPEN network whose encryption is not WEP is sent with encryption
					// NONE.
					if(sSsidMode.equals("OPEN") || sSsidEnc.equals("WEP") || sSsidPw.length() != 0) {
						if(sSsidMode.equals("OPEN") && !sSsidEnc.equals("WEP"))
							sSsidEnc = "NONE";
					cmd_wifi = mTool.getCMDMsg(sSsid, sSsidPw, sSsidMode, sSsidEnc, sSsidChNum, WEBAUTH);
					
						startCmdTask();
						
						if(wifiProgDlg != null){
							 // The countdown starts at 99, and processRun handles the ticks and
							 // the status polls.
							 timer = 99;
							wifiProgDlg.show(getFragmentManager(), Func.getString(WiFiSetup.this, R.string.process));
							handler.post(processRun);
						}
					}
					else
						showAlert(Func.getString(WiFiSetup.this, R.string.input_pwd));
				}
			}
		});
	}  

	private void renderUI(){	
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		// Swaps the sides so a landscape 1920x1080 screen is laid out as 1080 wide and 1920 high.
		// Each row below is then h/10, here 192 px.
		if(mWidth>mHeight){
			int temp = mWidth;
			mWidth = mHeight;
			mHeight = temp;
		}

		bl.setScreenSz(mWidth, mHeight);
		int nav_pix = bl.result_nav(mWidth);

		renderNav(mWidth, nav_pix);
		renderRouter(mWidth, mHeight);
		renderCAM(mWidth, mHeight);
		renderSSID(mWidth, mHeight);
		renderSSIDPW(mWidth, mHeight);
		renderSetupBtn(mWidth, mHeight);
		renderWiFiListDialog();
	}

	private void renderNav(int w, int h){
		Pair p = Func.getBtnSz(w, h);
		int sz = Func.getNavFontSz(w);
		
		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = h;
		
		btnExit.setText(Func.getString(this, R.string.exit));
		btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		
		btnExit.getLayoutParams().width = (Integer) p.first;
		btnExit.getLayoutParams().height = (Integer) p.second;
	}
	
	private void renderRouter(int w, int h){
		ll_router.getLayoutParams().width = w;
		ll_router.getLayoutParams().height = h/10;
		
		// Text size is a quarter of the row height, for example 192/4 = 48 px, converted to dip
		// before use. The later render methods reuse this value.
		textFontSz = ll_router.getLayoutParams().height/4;
		
		txtRouter.setText(Func.getString(this, R.string.cnct_router));
		txtRouter.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));
		
		ll_underline.getLayoutParams().width = w - 40;
		ll_underline.getLayoutParams().height = 1;
	}
	
	private void renderCAM(int w, int h){
		ll_cam.getLayoutParams().width = w;
		ll_cam.getLayoutParams().height = h/10;
		
		txtCam.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));
		txtCamSsid.setText(sCamSid);
		txtCamSsid.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));
	}
	
	private void renderSSID(int w, int h){
		ll_ssid.getLayoutParams().width = w;
		ll_ssid.getLayoutParams().height = h/10;
		
		txtSsid.getLayoutParams().width = w*2/5;
		txtSsid.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));
		
		btnGetWiFi.getLayoutParams().width = w/2;
		btnGetWiFi.getLayoutParams().height = h/10 - 10;
		btnGetWiFi.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));
	}
	
	private void renderSSIDPW(int w, int h){
		ll_ssidpw.getLayoutParams().width = w;
		ll_ssidpw.getLayoutParams().height = h/10;
		
		txtSsidpw.getLayoutParams().width = w*2/5;
		txtSsidpw.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));
		
		editSsidpw.getLayoutParams().width = w/2;
		editSsidpw.getLayoutParams().height = h/10 - 10;
		editSsidpw.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));
		
		txtRouter.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));
	}


	private void renderSetupBtn(int w, int h){
		LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(w, h/10);
		// The setup row is one row high, with half a row of space above it.
		rl.setMargins(0, h/10/2, 0, 0);

		rl_btn.setLayoutParams(rl);
		
		btnSetup.setText(Func.getString(this, R.string.confirm));
		btnSetup.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, textFontSz));

		btnSetup.getLayoutParams().width = w/2;
		btnSetup.getLayoutParams().height = h/10 - 10;
	}

	private void renderWiFiListDialog(){
		// Created once here. showWiFiListDialog reuses it with a new adapter for each scan.
		wifiListDialog = new WiFiListDialog();
		wifiListDialog.setClickItemInterface(this);
	}
	
	private void showWiFiListDialog(WiFiListAdapter adapter) {
		wifiListDialog.updateAdapter(this, adapter);
		wifiListDialog.showAllowingStateLoss(getFragmentManager(), "WiFiListDialog");
	}

	private void regReceiver(){
		// The null check stops a second registration. unregReceiver relies on the same field.
		if(connectRec == null){
			connectRec = new ConnectivityReceiver(this);
			registerReceiver(connectRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private void unregReceiver(){
		if(connectRec != null)
			unregisterReceiver(connectRec);
	}

	private void releaseObj(){
		if(txtRouter != null)
			txtRouter.setText("");
		if(tcpClient != null)
			tcpClient.stopClient();

		bl = null;
		mTool = null;
		proDlg = null;
		prefMgr = null;
		tcpClient = null;
		ssids = null;
		strengths = null;
		wifiMap = null;
		altDlg = null;
		wifiListDialog = null;
		progressDialog = null;
	}

	private void back2Main(){
		// Several paths can lead here: alert buttons, the fail dialog and the delayed success
		// runnable. The flag lets only the first one start MainActivity, and the C2C listener
		// ignores commands once it is set.
		if(isExited==false){					
			isExited=true;
			Intent intent = new Intent();
			intent.setClass(WiFiSetup.this, MainActivity.class);
			startActivity(intent);
			WiFiSetup.this.finish();
		}
	}

	private void dismissProgress(){
		if(proDlg != null) 
			proDlg.dismiss();
	}

	private void showAlert(final String msg){
		// Only one alert is shown at a time. While altDlg is non-null, later messages are dropped,
		// and it is cleared when OK is pressed. Messages containing "WiFi rebooting" or "connect
		// WiFi" also return to the main screen.
		if(altDlg == null){
			altDlg = new AlertDialog.Builder(WiFiSetup.this);
			altDlg.setMessage(msg);
			altDlg.setNegativeButton(Func.getString(this, R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(msg.contains("WiFi rebooting") || msg.contains("connect WiFi"))
						back2Main();
					dialog.dismiss();
					altDlg = null;
				}
			});
			altDlg.create().show();
		}
	}
	
	private void connectionFailDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Func.getString(WiFiSetup.this, R.string.cnct_failed));
		builder.setMessage(Func.getString(WiFiSetup.this, R.string.cnct_again));
		builder.setNegativeButton(Func.getString(WiFiSetup.this, R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Returns to the main screen 500 ms after the user dismisses the failure notice.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						back2Main();				
					}
				}, 500);
			}
		});			
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Clears the lists and all four maps together so they stay in step before a new scan is
	 * parsed.
	 */
	private void clearMap(){
		ssids.clear();
		strengths.clear();
		wifiMap.chMap.clear();
		wifiMap.strengthMap.clear();
		wifiMap.modeMap.clear();
		wifiMap.encMap.clear();
	}
	
	private void insert2Map(String line){
		// Each scan line is fixed-width. Channel is columns 0-3, SSID 4-32 with trailing spaces
		// trimmed, security 57-80 and strength 80-89. Lines shorter than 90 characters are
		// skipped.
		if(line.length() >= 90){
			String tmp_ch = line.substring(0, 3);
			String tmp_ssid = line.substring(4, 32); //length = 28
			String tmp_security = line.substring(57, 80); //length = 23
			String tmp_strength = line.substring(80, 89);
			String[] chParts = tmp_ch.split(" ");
			String[] securityParts = tmp_security.split(" ");
			String[] strengthParts = tmp_strength.split(" ");
			String ssid = tmp_ssid.replaceFirst("\\s+$", ""); 
			int strength;
			// Only the first space-separated token of the strength field is parsed. If it is not a
			// number, the line is dropped before anything is added, which keeps the lists and maps
			// in step.
			try {
				strength = Integer.valueOf(strengthParts[0]);
			} catch (NumberFormatException e) {
				return;
			}
			ssids.add(ssid);			
			// Buckets the value for the adapter: 80 gives 3, 60 gives 2, 24 gives 0, and anything
			// from 100 up is capped at 3. A duplicate SSID adds a second list entry, but the maps
			// keep the last line's values.
			strength = strength/25;
			if(strength>3)
				strength=3;
			strengths.add(strength);
			//insert in map
			wifiMap.chMap.put(ssid, chParts[0]);
			wifiMap.strengthMap.put(ssid, strengthParts[0]);
			String mode, enc;
			// "WPA2PSK/AES" gives mode WPA2PSK and encryption AES. A token without a slash, such
			// as "WEP", gives mode OPEN with that token as encryption.
			if(securityParts[0].contains("/")){
				String[] modeEnc = securityParts[0].split("/");
				mode = modeEnc.length > 0 ? modeEnc[0] : "";
				enc = modeEnc.length > 1 ? modeEnc[1] : "";
			}
			else{
				mode = "OPEN";
				enc = securityParts[0];
			}
			wifiMap.modeMap.put(ssid, mode); 	//wpa
			wifiMap.encMap.put(ssid, enc);		//tkip, aes

		}
	}
	
	private void parseWiFi(final String wifiList){
		// split never returns null. A reply with any text clears the previous scan, even if none
		// of its lines parse.
		String[] lines = wifiList.split("\n");		
		if(lines != null && lines.length > 0){
			clearMap();
			
			for(String line : lines)
				if(line.length()>0)
					insert2Map(line);
			
			// The dialog is opened through the handler so it appears on the activity's thread, and
			// only if at least one line was parsed.
			handler.post(runUpdateAdp);
		}
	}
	
	private void setUIToWait(boolean wait){
		if(wait){
			progressDialog = ProgressDialog.show(WiFiSetup.this, null, null);
			ProgressBar pb = new ProgressBar(WiFiSetup.this);
			progressDialog.setContentView(pb);
		}
		else{
			// The false branch dismisses the dialog created by the last call with true.
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}
	
	private void startCmdTask(){
		// A task starts only when none is held. The reference is cleared only in stopCmdTask.
		if(cmdTask == null){
			cmdTask=new CmdTask();
			cmdTask.execute();
		}
	}
	
	private void stopCmdTask(){
		if(cmdTask != null){
			// cancel(true) interrupts the background send if it is still running.
			cmdTask.cancel(true);
			cmdTask = null;
		}
	}

	private void dismissWiFiProgDlg(){
		if (wifiProgDlg != null) {
			if(wifiProgDlg.isVisible())
				wifiProgDlg.dismissAllowingStateLoss();
		}
	}
	
	Runnable tcpRun = new Runnable(){
		@Override
		public void run() {
			tcpClient.run();			
		}
	};


	Runnable runUpdateAdp = new Runnable(){
		@Override
		public void run() {
			if(ssids.size()>0){
				// List items are sized to one fourteenth of the screen width.
				showWiFiListDialog(new WiFiListAdapter(WiFiSetup.this, ssids, strengths, mWidth/14));
			}
		}
	};

	Runnable processRun = new Runnable() {
		@Override
		public void run() {
			// Updates the countdown label, then ticks again after 1300 ms. When timer reaches 0,
			// it stops and shows the failure dialog.
			wifiProgDlg.changeTime(String.format("%s%d", Func.getString(WiFiSetup.this, R.string.processing), timer));
			
			if(timer==0){
				handler.removeCallbacks(processRun);
				handler.post(new Runnable(){
					@Override
					public void run() {
						dismissWiFiProgDlg();
						connectionFailDlg();
					}
				});
			}
			else{
				// Polls the status only at multiples of 5 no greater than 74, that is 70, 65 and
				// so on down to 5, which makes 14 polls, and only while Wi-Fi is up.
				if(timer/5 <= 14 && timer%5==0 && hasNetwork)
					handler.post(runGetStatus);
				timer--;
				handler.postDelayed(processRun, 1300);
			}
		}
	};

	Runnable runGetStatus = new Runnable(){
		@Override
		public void run() {
			// The reply is handled in the CMD_GET_STATUS branch of the C2C listener.
			ntilApp.CPlatformSendProtocolCommand(sCam + "@talitor.norvevia.net", sACC, sPW, Talitor_Command.CMD_GET_STATUS);
		}
	};
	
	Runnable runGetAll = new Runnable() {

		@Override
		public void run() {
			ntilApp.CPlatformSendProtocolCommand(sCam + "@talitor.norvevia.net", sACC, sPW, "TalitorCMD_GetALL_PARAM");
		}
	};

	/**
	 * The Handler is built during activity construction and is also given to WiFiTool, so tool
	 * messages and all posted runnables run on the activity's thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) { 
			case DEVICE_NOT_FOUND:
				showAlert("Can`t found Camera, please re-scan SSID.");
				break;
				
				// CONNECT_TIMEOUT from WiFiTool is a configuration failure. It closes the progress
				// dialog and resets the tool state for a new attempt.
				case WiFiStatus.CONNECT_TIMEOUT:	
					dismissProgress();
					if(mTool.mConfigState==WiFiTool.ConfigState.INPUT_VERIFY)
						showAlert("FAIL!! please check your router SSID/PW and re-connect again.");
					else if(mTool.mConfigState==WiFiTool.ConfigState.CONN_IPCAM){
						showAlert("FAIL!! please check your router SSID/PW and re-connect again.");
					}
					mTool.resetConfigState();
					break;
				}
			return false;
		}
	});
	
	Runnable runSSIDTimeout = new Runnable() {
		
		@Override
		public void run() {
			// If no list has arrived after the first request, the timeout is re-armed and the
			// request sent once more. If the retry also gets no reply, the spinner closes and the
			// try-again dialog is shown.
			if(!isGetSSID){
				if(reqSSIDCount==1){
					handler.postDelayed(runSSIDTimeout, 15000);
					//request again
					new Thread(new Runnable() {				
						@Override
						public void run() {
							ntilApp.CPlatformSendProtocolCommand(sCam+"@talitor.norvevia.net",sACC,sPW, "TalitorCMD_GetWifiInfo");
							reqSSIDCount++;
						}
					}).start();
				}
				else if(reqSSIDCount==2){
					setUIToWait(false);
					searchSSIDDialog();
				}
			}
		}
	};
	

	private C2CListener c2CListener = new C2CListener() {
		protected void receiveMessage(C2CEvent event) {
		}
		
		protected void receiveAudio(MediaFrame audioFrame) {
		}

		protected void receiveVideo(MediaFrame videoFrame) {
		}

		protected void receiveCommand(C2CChannel channel, C2CCommand command) {
			if ((channel instanceof ProtocolChannel) && (command instanceof StringCommand)) {		
				String peerId = ((ProtocolChannel) channel).getPeerId();		
				String cmd = ((StringCommand)command).getCommand();						
				// Commands are ignored if they are empty, arrive after exit, or come from a peer
				// whose ID does not contain sCam.
				if (isExited || cmd == null || cmd.length() == 0) return;
				
				if(peerId.contains(sCam)){
				
					if(cmd.contains("TalitorCMD_GetWifiInfo")){
						// A reply containing CMD_GetFunc is answered by sending the same request
						// again.
						if(cmd.contains("CMD_GetFunc")){
							ntilApp.CPlatformSendProtocolCommand(sCam+"@talitor.norvevia.net",sACC,sPW, "TalitorCMD_GetWifiInfo");
						}
						else if(cmd.length() > "TalitorCMD_GetWifiInfo".length() + 1){
							isGetSSID = true;
							handler.removeCallbacks(runSSIDTimeout);
							handler.post(new Runnable() {								
								@Override
								public void run() {
									setUIToWait(false);									
								}
							});
							
							// The list starts after the command name plus one separator character.
							// Receiving it cancels the retry timeout and then asks for the web
							// account and password.
							parseWiFi(cmd.substring("TalitorCMD_GetWifiInfo".length() + 1));
							// get web account and password
							ntilApp.CPlatformSendProtocolCommand(sCam+"@talitor.norvevia.net",sACC,sPW, "TalitorCMD_GetWebAccPwd");
						}
					}
					else if(cmd.contains("TalitorCMD_GetWebAccPwd")){
						if(cmd.contains("CMD_GetFunc"))
							ntilApp.CPlatformSendProtocolCommand(sCam+"@talitor.norvevia.net",sACC,sPW, "TalitorCMD_GetWebAccPwd");
						else{
							String[] parts;
							// Takes the text after the first colon and splits it on commas. The
							// last character of each of the first two pieces is dropped, and the
							// results are joined with a colon.
							parts = cmd.split(":");
							if(parts.length > 1){
								String accPwd[] = parts[1].split(",");
								if(accPwd.length > 1 && accPwd[0].length() > 0 && accPwd[1].length() > 0)
									WEBAUTH = accPwd[0].substring(0,accPwd[0].length()-1) + ":" + accPwd[1].substring(0,accPwd[1].length()-1);
							}
						}
					}
					else if(cmd.contains(Talitor_Command.CMD_GET_STATUS)){
						String[] temp = cmd.split(":");
						int statusStart = Talitor_Command.CMD_GET_STATUS.length();
						// status is the two characters right after the command name, or empty if
						// the reply is too short.
						String status = cmd.length() >= statusStart + 2 ? cmd.substring(statusStart, statusStart + 2) : "";
						
						// Only a reply that splits into exactly three colon-separated parts is
						// used. The third part is the router name, with newlines removed and
						// NoApLink replaced by localized text.
						if(temp.length == 3){
							if(temp[2].contains("\n"))
								temp[2] = temp[2].replace("\n", "");
							
	
							if(temp[2].equals("NoApLink"))
								temp[2] = Func.getString(WiFiSetup.this, R.string.no_ap);
						}
						if(temp.length < 3)
							return;
							
						String routerLabel = Func.getString(WiFiSetup.this, R.string.cnct_router);
						final String router_msg = String.format("%s %s", routerLabel, temp[2]);						
						final SpannableStringBuilder sb = new SpannableStringBuilder(router_msg);
						final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0, 0, 255));
						final StyleSpan bss = new StyleSpan(Typeface.BOLD);
						// Colors and bolds just the router name after the label and its space.
						// With a 10-character label and Home, the span covers 11 to 15.
						sb.setSpan(fcs, routerLabel.length() + 1, routerLabel.length() + temp[2].length()+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						sb.setSpan(bss, routerLabel.length() + 1, routerLabel.length() + temp[2].length()+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

						if(is1StGet){
							is1StGet=false;								
							handler.post(new Runnable() {															
								@Override
								public void run() {
									txtRouter.setText(sb);
								}
							});								
						}
						else {
							// After setup, only status 01 stops the countdown, shows the connected
							// text and returns to the main screen 3 s later. Other codes leave the
							// countdown running.
							if(status.equals("01")){
								handler.removeCallbacks(processRun);								
								handler.post(new Runnable() {									
									@Override
									public void run() {
										txtRouter.setText(sb);
									}
								});
								handler.post(new Runnable() {								
									@Override
									public void run() {
										if(wifiProgDlg != null)
											wifiProgDlg.changeText(Func.getString(WiFiSetup.this, R.string.connected));
									}
								});
								handler.postDelayed(new Runnable() {									
									@Override
									public void run() {
										dismissWiFiProgDlg();
										back2Main();
									}
								}, 3000);
							}
						}
					}		
					else if(cmd.contains("TalitorCMD_GetExt_PARAM:")){
						 // After a checksum error, the full parameter set is requested, but only
						 // while Wi-Fi is up.
						 if(cmd.contains("checksum error")){
							// checksum error: request all parameters again
							if(hasNetwork)
								handler.post(runGetAll);
						 }
					}
					else if (cmd.contains("TalitorCMD_GetALL_PARAM")){
						if(is1StGet)
							is1StGet = false;
						else{
							// Unlike the status branch, this stops the countdown and closes the
							// dialog after 3 s but stays on this screen.
							handler.removeCallbacks(processRun);
							handler.post(new Runnable() {								
								@Override 
								public void run() {
									if(wifiProgDlg != null)
										wifiProgDlg.changeText(Func.getString(WiFiSetup.this, R.string.connected));
								}
							});
							handler.postDelayed(new Runnable() {									
								@Override
								public void run() {
									dismissWiFiProgDlg();
								}
							}, 3000);
						}
					}
					
				}
				
			}
		}
	};

	@Override
	public void connectivityCallback(boolean isWifi) {		
		// Losing Wi-Fi after a setup click cancels the send task. hasNetwork false also stops the
		// countdown's status polls.
		hasNetwork = isWifi;
		if(!isWifi){
			if(isClickSet){
				isClickSet = false;
				stopCmdTask();
			}
		}
	}

	@Override
	public void clickItem(String item) {
		// The button text is what the setup click reads as the chosen SSID.
		// dismissAllowingStateLoss is used only on API levels that have it.
		btnGetWiFi.setText(item);
		if(wifiListDialog != null && wifiListDialog.isVisible()){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){                                
				wifiListDialog.dismissAllowingStateLoss();
            }else{                    
            	wifiListDialog.dismiss();
            }
		}
	}
	
	@Override
	public void messageReceived(String message) {
	}

	@Override
	public void socketClosed() {
	}
	
	class CmdTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {						
			// isSetting is reset here but not read anywhere in this class.
			isSetting = false;
			// The command is sent only if there is a client and its socket is connected. Otherwise
			// the task ends without sending, and the countdown (if shown) runs to the fail dialog.
			if(tcpClient != null && tcpClient.isConnected()){
				tcpClient.sendMsg(cmd_wifi);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	

	private void searchSSIDDialog(){
		// Shown by runSSIDTimeout after both scan requests went unanswered.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Func.getString(WiFiSetup.this, R.string.try_again));
		builder.setNegativeButton(Func.getString(WiFiSetup.this, R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});			
		AlertDialog alert = builder.create();
		alert.show();
	}
}
