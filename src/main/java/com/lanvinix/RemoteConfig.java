/*
 * Camera remote-configuration screen: it loads the camera's parameters, sets its date and time,
 * reads and writes a weekly recording schedule, formats its storage, resets it to defaults and
 * opens further settings screens. Every request is a text command sent through
 * NtilApplication.CPlatformSendProtocolCommand to the camera ID plus a relay suffix, with the
 * account and password stored for that camera. Replies arrive as StringCommands on c2CListener and
 * go through ackParser. ackParser sets the done flags that the resend loops (runGetAll, SetDTTask,
 * SetSchTask, runCheckFmt) poll, while delayed runnables on handler set the matching timeout flags
 * and, except for get-all, report failure. The schedule lives in dayList as two-bit hour states,
 * edited in a grid dialog and encoded as 84 hex digits for the camera.
 */
package com.lanvinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.DatePicker;
import com.beltatro.DateTimeDialog;
import com.beltatro.TimePicker;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.ProtocolChannel;
import com.norvevia.c2c.StringCommand;
import com.zennora.WiFiTool;

import ez.see.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.MainActivity;
import ntil.hikari.NtilRegPrefMgr;
import ntil.hikari.PrefManager;
import ntil.util.BannerLayout;

/**
 * DateWatcher and TimeWatcher are implemented with empty callbacks; the picked date and time reach
 * this screen instead through DateTimeReceiver as a DATE_ACTION broadcast.
 */
public class RemoteConfig extends Activity implements DatePicker.DateWatcher, TimePicker.TimeWatcher {
	// Debug Tag
	final static String TAG = "RemoteConfig";
	
	// Constant Final
	private final static int TIMEOUT = 30000;
	/**
	 * 84 hex digits: seven days of 12 digits each, and each digit packs two hours at two bits per
	 * hour.
	 */
	private final static int SCH_LEN = 84;
	/**
	 * Message codes for handler; every code here, including CLK_ROW, CLK_COL and FMT_FAIL, must
	 * differ from the others because handleMessage switches on them.
	 */
	private final static int GET_PARAMS = 2;
	private final static int RESET_DEF = 5;
	private final static int READ_SCH = 6;
	/**
	 * Codes for grid header clicks, sent by sendSchClick with the row or column index in arg1.
	 */
	private final static int CLK_ROW = 77;
	private final static int CLK_COL = 66;
	private final static int DONE = 1;
	/**
	 * Action DateTimeReceiver is registered for; the intent carries the chosen value as the
	 * DATE_TIME extra.
	 */
	final static String DATE_ACTION = "Remote_Config_Date_Time";
	
	// Handler message for a failed format
	private final static int FMT_FAIL = 88;

	
	// UI definition
	RelativeLayout rl_nav;
	Button btnExit, btnEmp;
	TextView txtCamNum, txtParams, txtDate, txtSch, txtAlt, txtFormat, txtReset, txtAuth, txtFw;
	
	// Object
	PrefManager prefMgr;
	NtilRegPrefMgr ntilPref;
	NtilApplication ntilApp;
	WiFiTool mWD;
	BannerLayout bl;
	
	// User Data
	String fw_title;
	
	/**
	 * Set only by the exit button; onStop uses it to decide whether to unregister the receiver.
	 */
	boolean isExit = false;
	
	// status
	boolean isGetAllDone = false;
	/**
	 * Each operation has a done flag set by ackParser and a timeout flag set by its delayed
	 * runnable; the matching resend loop stops on either one.
	 */
	boolean isGetTimeout = false;
	boolean isSetDTDone;
	boolean isSetDTTimeout;
	boolean isSetSchDone;
	boolean isSetSchTimeout;
	boolean isResetDone;
	boolean isResetTimeout;
	/**
	 * isFmtReceived marks the camera's acceptance of the format command (status digit 1);
	 * isFmtDone and isFmtTimeout end the runCheckFmt poller.
	 */
	boolean isFmtReceived;
	boolean isFmtRecTimeout;
	boolean isFmtDone;
	boolean isFmtTimeout;
	/**
	 * Both are derived from the main firmware version in paramParser and passed to the settings
	 * screens through setBundle.
	 */
	boolean hasSiren;
	boolean isNewFPS;
	
	// status of schedule
	final static int NONE = 0;
	/**
	 * Hour states 0 to 2, stored in dayList and weekStatus; each fits in the two bits per hour of
	 * the schedule string.
	 */
	final static int CONT = 1;
	final static int MOTION = 2;
	/**
	 * Starts at CONT, whose value 1 equals PIR_MODE, until paramParser replaces it with the
	 * main-board mode reported by the camera.
	 */
	int schMode = CONT;
	/**
	 * Values schMode is compared against; they choose the cell labels and whether the NORMAL or
	 * PIR schedule commands are used.
	 */
	final static int CONT_MODE = 0;
	final static int PIR_MODE = 1;
	
	// UI instance
	ScrollView scrollView;
	TableLayout schTable;
	Button btnSchCon, btnSchCel;
	TextView txtSchedule;
	SchClickListener schClickListener;
	DateTimeReceiver receiver;
	/**
	 * Last value received by DateTimeReceiver.
	 */
	String pickedDT = "";
	/**
	 * checkFmt runs runCheckFmt and is non-null only while a format is being polled, which keeps
	 * ackParser from starting a second poller.
	 */
	Thread thread, checkFmt;
	private final int HOURS = 24;
	/**
	 * Eight columns: column 0 holds the hour labels and the whole-week corner, columns 1 to 7 are
	 * the days.
	 */
	private final int WEEK = 8;
	String[] week;
	Dialog schDlg;
	TextView[] txtWeek = new TextView[WEEK];
	/**
	 * Grid cells indexed hour * WEEK + column; for example hour 2, column 3 is index 19.
	 */
	TextView[] txtHR = new TextView[HOURS * WEEK];
	/**
	 * Labels for column 0 of the 24 hour rows, in order.
	 */
	static final String[] hours_arr = { "0-1", "1-2", "2-3", "3-4", "4-5",
			  "5-6", "6-7", "7-8", "8-9", "9-10", "10-11", "11-12", "12-13",
			  "13-14", "14-15", "15-16", "16-17", "17-18", "18-19", "19-20",
			  "20-21", "21-22", "22-23", "23-0" };
	TableRow[] row = new TableRow[HOURS];
	TableRow weekRow;
	/**
	 * Cycle state of each header cell; a header click moves to the next state from here, not from
	 * the cells below it.
	 */
	int[] weekStatus = new int[WEEK];
	/**
	 * Eight arrays of 24 hour states indexed like the columns; scheduleParserRead fills and
	 * scheduleParserWrite sends only 1 to 7, while index 0 tracks row and whole-week clicks.
	 */
	ArrayList<int[]> dayList = new ArrayList<int[]>();
	/**
	 * Holds the seven day strings of the last schedule write; cleared at each call.
	 */
	ArrayList<String> cmdList = new ArrayList<String>();
	int mWidth;
	int mHeight;
		
	// Data vars
	ProgressDialog proDlg;
	String sParams;
	String sDateTime;
	String sMainFw = "";
	String sWiFiFw = "";
	String sRemainTime;
	String sBattery;
	String sCam ;
	String sACC = "";
	String sPWD = "";
	String sName = "";
	/**
	 * Main-board mode text from the last GetALL reply; empty until then, which keeps the schedule
	 * entry inactive.
	 */
	String MBMode = "";
	
	// Thread
	SetDTTask setDTTask;
	/**
	 * Non-null while a task runs; the start methods use this to allow one task of each kind at a
	 * time.
	 */
	SetSchTask setSchTask;
	
	// exit
	boolean doubleBackToExitPressedOnce = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the status bar shown; renderScheduleDlg subtracts its height when sizing the grid.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote_config);
		
		// findViews must run first, since the others use the views; initData must come before
		// renderUI, which shows sCam and the week labels read there.
		findViews();
		initData();
		setListener();
		renderUI();
	}//End of onCreate
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Rereads the stored account and password each time the screen becomes visible, so values
		// saved since onCreate are used.
		renewACC_PWD();
		// Added on every start; the settings buttons remove it before opening their screens, and
		// this adds it back on return.
		ntilApp.addC2CListener(c2CListener);
		
		// execute Get ALL thread
		isGetAllDone = false;
		isGetTimeout = false;
		// Resends GetALL_PARAM every 3 s until a reply or the timeout posted next; with no reply
		// that is four sends, at 0, 3, 6 and 9 s, and the check at 12 s ends it.
		new Thread(runGetAll).start();
		// TIMEOUT / 3 is 10 000 ms; getAllTO only sets the flag, so no error is shown if
		// parameters never arrive.
		handler.postDelayed(getAllTO, TIMEOUT / 3);
	}//End of onStart
	
	@Override
	protected void onResume() {
		super.onResume();       		
	}//End of onResume
	
	@Override
	protected void onPause() {
		super.onPause();
	}//End of onPause

	@Override
	protected void onStop() {
		
		// Only an explicit exit or a finishing screen unregisters. A stop caused by opening
		// another screen keeps the receiver registered in onCreate. The catch covers a receiver
		// that is already unregistered.
		if(isExit || isFinishing()){
			try{
				unregisterReceiver(receiver);
			} catch(IllegalArgumentException e){
				// Ignored.
			}
		}
		
		super.onStop();
	}//End of onStop

	@Override
	protected void onDestroy() {
	
		super.onDestroy();
	}//End of onDestroy
	
	@Override
	public void onBackPressed() {
		
		// A second press within 2 s of the first closes the app through Func.closeAPP; the first
		// press only shows a toast and arms the flag.
		if (doubleBackToExitPressedOnce) {
			Func.closeAPP(RemoteConfig.this);
			super.onBackPressed();
			return;
		}

		doubleBackToExitPressedOnce = true;
		Toast.makeText(RemoteConfig.this,getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT).show();

		// Disarms the flag after 2 s, so two presses farther apart never exit.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}//End of onBackPressed
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}//End of onWindowFocusChanged
	
	public class DateTimeReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			pickedDT = intent.getStringExtra("DATE_TIME");
			showProgress("", Func.getString(RemoteConfig.this, R.string.setting));
			// The 30 s timeout is posted before the task starts; runDTTO sets isSetDTTimeout and
			// shows failure if no success reply came by then.
			handler.postDelayed(runDTTO, TIMEOUT);
			startSetDTTask();			
		}
	}

	class SetDTTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPostExecute(Void result) {
		
			stopSetDTTask();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Both flags are cleared on each run, so a done flag left by an earlier success
			// doesn't end this loop after its first pass.
			isSetDTDone = false;
			isSetDTTimeout = false;
			
			// The picked value is read once, so broadcasts arriving while this task runs don't
			// change the command. startSetDTTask also skips starting a second task.
			String d_t = pickedDT;
			String cmd_d_t = "TalitorCMD_SetDATE_TIME:" + d_t;
		
			do {
				// Sent before the first check, then every 10 s; with the 30 s timeout that gives
				// about three or four sends.
				ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example",
						sACC, sPWD, cmd_d_t);
				
				// The timeout is checked right after each send, so the loop ends at the first send
				// after runDTTO fires.
				if(isSetDTTimeout)break;
				try {
					// ackParser doesn't cancel this task, so after success the loop still waits
					// out this sleep before onPostExecute clears setDTTask.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while(!isSetDTDone);
						
			return null;
		}		
	}
		
	/**************************************************
	 * 			Schedule Dialog ClickListener class
	 * ***********************************************/
	public class SchClickListener implements android.view.View.OnClickListener {
				
		@Override
		public void onClick(View v) {

			// Header tags are "Col:n" and "Row:n"; the number after the colon is the column or row
			// index, so "Row:5" sends CLK_ROW with 5.
			if(v.getTag().toString().contains("Col")){
				String[] nums = v.getTag().toString().split(":");
				// Header clicks go through handler as messages, while cell clicks below change
				// state directly.
				sendSchClick(CLK_COL, Integer.valueOf(nums[1]));
				
			}
			else if(v.getTag().toString().contains("Row")){
				String[] nums = v.getTag().toString().split(":");
				sendSchClick(CLK_ROW, Integer.valueOf(nums[1]));				
			}
			else{
			
				// Cell tags are hour * WEEK + column: tag 19 gives day 19 % 8 = 3 and hour 19 / 8
				// = 2.
				int day = Integer.valueOf(v.getTag().toString()) % WEEK;
				int hour = Integer.valueOf(v.getTag().toString()) / WEEK;
				// Each click cycles the cell NONE, CONT, MOTION and back to NONE; only the label
				// differs by mode.
				switch(schMode){
				case CONT_MODE:
					
					switch(dayList.get(day)[hour]){
					case NONE:
						dayList.get(day)[hour] = CONT;
						txtHR[Integer.valueOf(v.getTag().toString())].setText("C");
						break;
					case CONT:
						dayList.get(day)[hour] = MOTION;
						txtHR[Integer.valueOf(v.getTag().toString())].setText("M");
						break;				
					case MOTION:
						dayList.get(day)[hour] = NONE;
						txtHR[Integer.valueOf(v.getTag().toString())].setText("-");
						break;
					}
					
					break;
					
				// In PIR mode the same states show as P for CONT and C for MOTION, matching the
				// READ_SCH redraw.
				case PIR_MODE:
					
					switch(dayList.get(day)[hour]){
					case NONE:
						dayList.get(day)[hour] = CONT;
						txtHR[Integer.valueOf(v.getTag().toString())].setText("P");
						break;
					case CONT:
						dayList.get(day)[hour] = MOTION;
						txtHR[Integer.valueOf(v.getTag().toString())].setText("C");
						break;				
					case MOTION:
						dayList.get(day)[hour] = NONE;
						txtHR[Integer.valueOf(v.getTag().toString())].setText("-");
						break;
					}
					
					break;
				}
			}
		}		
	}

	@Override
	public void onDateChanged(Calendar c) {
		
	}

	@Override
	public void onTimeChanged(Calendar c) {
		
	}
	
	class SetSchTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			isSetSchDone = false;
			isSetSchTimeout = false;
			
			do {

				if (ntilApp != null){
					// scheduleParserWrite runs on every pass, so each resend carries the grid as
					// it is at that moment.
					ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example",
							sACC, sPWD,
							scheduleParserWrite());
				}
				// Checked right after each send, so a timeout ends the loop at the next send
				// rather than mid-sleep.
				if (isSetSchTimeout)
					break;
				
				try {
					// stopSetSch, called from ackParser on success, cancels with interrupt, which
					// ends this sleep early; the loop then sees isSetSchDone and returns.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!isSetSchDone);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// AsyncTask skips onPostExecute for a cancelled task, so this runs only when the loop
			// ended by timeout; after a success stopSetSch has already cleared the field.
			stopSetSch();
			super.onPostExecute(result);
		}		
	}
		
	private void findViews(){
		
		rl_nav = (RelativeLayout)findViewById(R.id.nav_bar);
		btnExit = (Button)findViewById(R.id.nav_btn1);		
		btnEmp = (Button)findViewById(R.id.nav_btn2);		
		
		txtCamNum = (TextView)findViewById(R.id.config_txt_device);
		txtParams = (TextView)findViewById(R.id.config_txt_params);
		txtDate = (TextView)findViewById(R.id.config_txt_date);		
		txtSch = (TextView)findViewById(R.id.config_txt_sch);
		txtAlt = (TextView)findViewById(R.id.config_txt_alt);
		txtFormat = (TextView)findViewById(R.id.config_txt_format);
		txtReset = (TextView)findViewById(R.id.config_txt_reset_default);
		txtAuth = (TextView)findViewById(R.id.config_txt_npc);
		txtFw = (TextView)findViewById(R.id.config_txt_fw);
	}
	
	private void initData(){
		
		// The application object provides the send call and the C2C listener registration used
		// throughout.
		ntilApp = (NtilApplication) getApplicationContext();
		mWD = new WiFiTool(this);
		prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));
		ntilPref = new NtilRegPrefMgr(this, getResources().getString(R.string.app_sharepreferences));
		proDlg = new ProgressDialog(this); 
		bl = new BannerLayout();
		schClickListener = new SchClickListener();
		receiver = new DateTimeReceiver();
		fw_title = Func.getString(this, R.string.fw_title);
		// getBundle reads through prefMgr, so it has to follow its creation above.
		getBundle();
		
		// register
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DATE_ACTION);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	registerReceiver(receiver, intentFilter);
        }
		
        // Schedule
		week = Func.getStringArray(this, R.array.weeks);
		// Every column and hour starts as CONT until a schedule reply replaces days 1 to 7.
		for(int i=0;i<WEEK;i++){
			weekStatus[i] = CONT;
			int[] day = new int[HOURS];
			int[] altDay = new int[HOURS];
			for(int j=0; j<HOURS; j++){
				day[j] = CONT;
				altDay[j] = NONE;
			}
			dayList.add(day);
		}
	}
	
	private void getBundle(){
		// The launching intent must carry extras with CameraID; the account and password are then
		// looked up for that camera.
		sCam = this.getIntent().getExtras().getString("CameraID");
		sACC = prefMgr.readACC(sCam);
		sPWD = prefMgr.readPW(sCam);
	}
	
	private void renewACC_PWD(){
		sACC = prefMgr.readACC(sCam);
		sPWD = prefMgr.readPW(sCam);		
	}
	
	/**************************************************
	 * 			Show format dialog
	 * ***********************************************/
	private void showFormatDialog(){

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		View vwTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
		ad.setCustomTitle(vwTitle)	    
			    .setMessage(Func.getString(this, R.string.format_msg))
				.setPositiveButton(Func.getString(this, R.string.format), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Flags are reset before sending, so state from an earlier format doesn't
						// end the new wait; the 60 s timeout covers both the acceptance reply and
						// the polling after it.
						isFmtReceived = false;
						isFmtRecTimeout = false;
						showProgress("", Func.getString(RemoteConfig.this, R.string.formating));
						handler.postDelayed(runFmtTO, TIMEOUT*2);

						// Sent once; progress afterwards comes from the runCheckFmt poller,
						// started when ackParser sees status 1.
						ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example",
								sACC, sPWD,
								"TalitorCMD_SetFORMAT_STORAGE");
					}
				})
				.setNegativeButton(Func.getString(this, R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

		ad.show();		
	}
	
	/**************************************************
	 * 			show reset dialog
	 * ***********************************************/
	private void showResetDialog(){
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		View vwTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
		ad.setCustomTitle(vwTitle)
			.setMessage(Func.getString(this, R.string.reset_msg))
			.setPositiveButton(Func.getString(this, R.string.reset), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The reset command is sent once, not resent; runResetTO reports failure if no
					// status 2 reply arrives within 30 s.
					isResetDone = false;
					isResetTimeout = false;
					showProgress("", Func.getString(RemoteConfig.this, R.string.reseting));
					
					ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example",
							sACC, sPWD, 
							"TalitorCMD_SetRESET_TO_DEFAULT");

					handler.postDelayed(runResetTO, TIMEOUT);
				}
			})
			.setNegativeButton(Func.getString(this, R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});

		ad.show();
	}
	
	/**
	 * Turns one hex digit into four binary characters by printing the binary text as a decimal
	 * padded to four digits: "2" gives "10", then "0010"; "9" gives "1001". Callers pass one
	 * digit, so the result is always four characters.
	 */
	private String hexToBinary(String hex){

		int i = Integer.parseInt(hex, 16);
		String bin = Integer.toBinaryString(i);		
		bin = String.format(Locale.US, "%04d", Integer.valueOf(bin));
		
		return bin;			
	}
	
	/**************************************************
	 * 			schedule Parser
	 * ***********************************************/
	private void scheduleParserRead(String schedule){
		
		// hh[k] holds the four bits for hours 2k and 2k+1 of the current day.
		String[] hh = new String[12];
		int sch_len = schedule.length();
		
		// Only the last 84 characters are decoded, so the command name and any prefix before the
		// schedule are skipped.
		String weekSchedule = schedule.substring((sch_len - SCH_LEN), sch_len);
		
		if(weekSchedule.length() == SCH_LEN){
			// Seven days of 12 hex digits each; digits come in swapped pairs, so digit 1 holds
			// hours 0-1 and digit 0 holds hours 2-3.
			for(int i=0; i<7; i++){
			
				String day = weekSchedule.substring(i*12, (i+1)*12);			
				hh[0] = hexToBinary(day.substring(1, 2));
				hh[1] = hexToBinary(day.substring(0, 1));
				hh[2] = hexToBinary(day.substring(3, 4));
				hh[3] = hexToBinary(day.substring(2, 3));
				hh[4] = hexToBinary(day.substring(5, 6));
				hh[5] = hexToBinary(day.substring(4, 5));
				hh[6] = hexToBinary(day.substring(7, 8));
				hh[7] = hexToBinary(day.substring(6, 7));
				hh[8] = hexToBinary(day.substring(9, 10));
				hh[9] = hexToBinary(day.substring(8, 9));
				// day.length() - 1 is 11, so this is the last digit, swapped with digit 10 like
				// the other pairs.
				hh[10] = hexToBinary(day.substring(day.length()-1));
				hh[11] = hexToBinary(day.substring(10, 11));
				
				// Low two bits give the even hour and high two bits the odd hour: digit "6" is
				// 0110, so hour 2k gets 2 (MOTION) and hour 2k+1 gets 1 (CONT).
				for(int j=0; j<HOURS; j+=2){

					// Day i goes to dayList index i + 1, since index 0 is the label column.
					dayList.get(i + 1)[j] = Integer.valueOf(hh[j/2].substring(2), 2);
					dayList.get(i + 1)[j + 1] = Integer.valueOf(hh[j/2].substring(0, 2), 2);
				}
			}							
			// The grid is redrawn from dayList on the handler's thread.
			sendMsg2Hdr(READ_SCH);
		}
	}
	
	private String scheduleParserWrite(){
		
		String full_schedule = "";
		cmdList.clear();
		
		// Starts at 1, so only the seven day columns are sent; index 0 is never encoded.
		for(int i=1; i<WEEK; i++){

			// Each state 0, 1 or 2 becomes binary text "0", "1" or "10", printed as two decimal
			// digits "00", "01" or "10", with the odd hour first as the high bits: hour 0 CONT and
			// hour 1 MOTION give "1001".
			String d01 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[1])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[0])));

			String d23 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[3])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[2])));

			String d45 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[5])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[4])));

			String d67 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[7])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[6])));

			
			String d89 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[9])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[8])));

			String d1011 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[11])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[10])));

			String d1213 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[13])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[12])));

			String d1415 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[15])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[14])));

			String d1617 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[17])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[16])));

			String d1819 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[19])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[18])));

			String d2021 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[21])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[20])));
		
			String d2223 = String.format(Locale.US, "%02d%02d", 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[23])), 
					Integer.valueOf(Integer.toBinaryString(dayList.get(i)[22])));

			// Each four-bit group becomes one hex digit, in the swapped pair order
			// scheduleParserRead expects (hours 2-3 before 0-1, and so on); "1001" becomes "9".
			// Seven days of 12 digits give the 84 read back.
			String daySchedule = String.format("%x", Integer.parseInt(d23, 2)).toUpperCase(Locale.US)				
								+ String.format("%x", Integer.parseInt(d01, 2)).toUpperCase(Locale.US)
								+ String.format("%x", Integer.parseInt(d67, 2)).toUpperCase(Locale.US) 
								+ String.format("%x", Integer.parseInt(d45, 2)).toUpperCase(Locale.US) 

								+ String.format("%x", Integer.parseInt(d1011, 2)).toUpperCase(Locale.US)
								+ String.format("%x", Integer.parseInt(d89, 2)).toUpperCase(Locale.US)
								+ String.format("%x", Integer.parseInt(d1415, 2)).toUpperCase(Locale.US)
								+ String.format("%x", Integer.parseInt(d1213, 2)).toUpperCase(Locale.US) 

								+ String.format("%x", Integer.parseInt(d1819, 2)).toUpperCase(Locale.US) 
								+ String.format("%x", Integer.parseInt(d1617, 2)).toUpperCase(Locale.US)
								+ String.format("%x", Integer.parseInt(d2223, 2)).toUpperCase(Locale.US)
								+ String.format("%x", Integer.parseInt(d2021, 2)).toUpperCase(Locale.US);
		
			cmdList.add(daySchedule);			
		}
		
		for(int i=0; i<cmdList.size(); i++){
			full_schedule += cmdList.get(i);
		}
		
		String cmd = "";
		// The command name follows schMode; any value other than PIR_MODE uses the NORMAL command.
		if(schMode == PIR_MODE){
			cmd = "TalitorCMD_SetSCHEDULE_PIR:" + full_schedule; 
		}
		else{			
			cmd = "TalitorCMD_SetSCHEDULE_NORMAL:" + full_schedule;			
		}
		
		return cmd;
	}

	/**************************************************
	 * 			UI listener
	 * ***********************************************/	
	private void setListener(){
		
		// Exit
		btnExit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Exit removes the listener and drops task references and grid data before
				// returning to the main screen; onStop then unregisters the receiver because
				// isExit is set.
				isExit = true;
				ntilApp.removeC2CListener(c2CListener);
				releaseObj();
				back2Main();				
			}
		});
		// Authentication
		txtAuth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// sMainFw stays empty until paramParser handles the GetALL reply, so these entries
				// do nothing until then; paramParser also derives the isNewFPS and hasSiren values
				// setBundle passes on.
				if(!sMainFw.equals("")){
					// The listener is removed before leaving; onStart adds it back when this
					// screen returns.
					ntilApp.removeC2CListener(c2CListener);
					Intent i = new Intent(RemoteConfig.this, Authentication.class);
					i.putExtras(setBundle());
					RemoteConfig.this.startActivity(i);
				}
			}
		});
		// Parameters Setting
		txtParams.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
				if(!sMainFw.equals("")){
					ntilApp.removeC2CListener(c2CListener);
					Intent i = new Intent(RemoteConfig.this, ParametersSetting.class);
					i.putExtras(setBundle());
					RemoteConfig.this.startActivity(i);
				}				
			}
		});
		// Date Time
		txtDate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The listener stays registered here, so the reply to the date-time command sent
				// after DateTimeReceiver fires still reaches ackParser.
				if(!sMainFw.equals("")){
					Intent i = new Intent(RemoteConfig.this, 
							DateTimeDialog.class);
					RemoteConfig.this.startActivity(i);					
				}
			}
		});
		// Schedule
		txtSch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Gated on MBMode rather than sMainFw, since the mode decides which schedule
				// command is read.
				if (!MBMode.equals("")) {
					
					// The matching Get command is sent and the dialog shown at once; the grid
					// fills in when the reply reaches scheduleParserRead.
					if (schMode == PIR_MODE) {
						ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example",
								sACC, sPWD,
								"TalitorCMD_GetSCHEDULE_PIR");
						txtSchedule.setText(Func.getString(RemoteConfig.this, R.string.continuous));
						
					} else {
						ntilApp
								.CPlatformSendProtocolCommand(sCam + "@relay.example",
										sACC, sPWD,
										"TalitorCMD_GetSCHEDULE_NORMAL");
						txtSchedule.setText(Func.getString(RemoteConfig.this, R.string.motion));
					}
					schDlg.show();
				}
			}
		});
		// Alert Settings
		txtAlt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!sMainFw.equals("")){
					ntilApp.removeC2CListener(c2CListener);
					Intent i = new Intent(RemoteConfig.this, AlertSettings.class);
					i.putExtras(setBundle());
					RemoteConfig.this.startActivity(i);
				}
			}
		});
		// Format settings
		txtFormat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!sMainFw.equals("")){
					showFormatDialog();
				}
			}
		});
		// Reset to default
		txtReset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!sMainFw.equals("")){
					showResetDialog();
				}
			}
		});
	}
	
	/**************************************************
	 * 			UI rendering
	 * ***********************************************/	
	private void renderUI(){
		
		// Row height is a fourteenth of the screen height, so a 1920 px screen gives 137 px rows.
		Pair<Integer, Integer> p = Func.getWH(this);
		mWidth = p.first;
		mHeight = p.second;		
		// The navigation bar height comes from BannerLayout for the screen width, separate from
		// the row height.
		int nav_h = bl.result_nav(mWidth);
		int row_h = mHeight/14;
		
		renderNav(mWidth, nav_h);
		renderParams(mWidth, row_h);
		renderDateTime(mWidth, row_h);
		renderSchedule(mWidth, row_h);
		renderAlert(mWidth, row_h);
		renderFormat(mWidth, row_h);
		renderReset(mWidth, row_h);
		renderAuth(mWidth, row_h);
		renderFwVer(mWidth, row_h);
		// The schedule dialog is built once here and shown later from the schedule entry.
		renderScheduleDlg();
	}
	
	private void renderNav(int w, int h){
		
		Pair<Integer, Integer> p = Func.getBtnSz(w, h);
		int sz = Func.getNavFontSz(w);
		
		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = h;
		
		// Exit Button
		btnExit.setText(Func.getString(this, R.string.exit));
		btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						 Func.px2dip(this, sz));
		btnExit.getLayoutParams().width = p.first;
		btnExit.getLayoutParams().height = p.second;
		
		// Empty button
		btnEmp.setClickable(false);
		// The second nav button is hidden by zero size and made unclickable.
		btnEmp.getLayoutParams().width = 0;
		btnEmp.getLayoutParams().height = 0;
	}
	
	private void renderAuth(int w, int h){
		
		txtAuth.setText(Func.getString(this, R.string.acc_set));
		txtAuth.getLayoutParams().width = w;
		txtAuth.getLayoutParams().height = h;
		// Text size is a third of the row height, converted from px by Func.px2dip and then set as
		// sp.
		txtAuth.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, h/3));
	}
	
	private void renderParams(int w, int h){
		
		txtCamNum.setText(Func.getString(this, R.string.camera) + ": "
				+ sCam);
		txtCamNum.getLayoutParams().width = w;
		txtCamNum.getLayoutParams().height = h;
		// The camera label uses two fifths of the row height, larger than the third used by the
		// entries.
		txtCamNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				Func.px2dip(this, h*2/5));
		
		txtParams.setText(Func.getString(this, R.string.par_set));
		txtParams.getLayoutParams().width = w;
		txtParams.getLayoutParams().height = h;
		txtParams.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				Func.px2dip(this, h/3));
	}
	
	private void renderDateTime(int w, int h){
		
		txtDate.setText(Func.getString(this, R.string.date_time));
		txtDate.getLayoutParams().width = w;
		txtDate.getLayoutParams().height = h;
		txtDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				Func.px2dip(this, h/3));
	}
	
	private void renderSchedule(int w, int h){
		
		txtSch.setText(Func.getString(this, R.string.sch));
		txtSch.getLayoutParams().width = w;
		txtSch.getLayoutParams().height = h;
		txtSch.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Func.px2dip(this, h/3));
	}
	
	private void renderAlert(int w, int h){
		
		txtAlt.setText(Func.getString(this, R.string.alt_set));
		txtAlt.getLayoutParams().width = w;
		txtAlt.getLayoutParams().height = h;
		txtAlt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				Func.px2dip(this, h/3));
	}
	
	private void renderFormat(int w, int h){
		
		txtFormat.setText(Func.getString(this, R.string.fmt));
		txtFormat.getLayoutParams().width = w;
		txtFormat.getLayoutParams().height = h;
		txtFormat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				Func.px2dip(this, h/3));
	}

	private void renderReset(int w, int h){
		
		txtReset.setText(Func.getString(this, R.string.reset_default));
		txtReset.getLayoutParams().width = w;
		txtReset.getLayoutParams().height = h;
		txtReset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				Func.px2dip(this, h/3));
	}
	
	private void renderFwVer(int w, int h){
		
		txtFw.setText(fw_title);
		txtFw.getLayoutParams().width = w;
		// Three rows tall, to fit the title plus the two firmware lines GET_PARAMS appends.
		txtFw.getLayoutParams().height = h*3;
		txtFw.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, h/3));
	}
		
	private void renderScheduleDlg(){
		
		// Cells are a tenth of the screen width and the dialog is eight cells wide: 1080 px gives
		// 108 px cells and an 864 px dialog.
		int cellW = mWidth/10;
		
		// Schedule Dialog
		schDlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		schDlg.setContentView(R.layout.schedule_view);
		  
		Window dialogWindow = schDlg.getWindow();
		dialogWindow.setGravity(Gravity.TOP);
				
		int dlgW = cellW*8;
		int dlgH = ViewGroup.LayoutParams.WRAP_CONTENT;		
		dialogWindow.setLayout(dlgW, dlgH);
		
		txtSchedule = (TextView) schDlg.findViewById(R.id.schedule_txt);
		scrollView = (ScrollView) schDlg.findViewById(R.id.schedule_scroll_view);
		schTable = (TableLayout) schDlg.findViewById(R.id.schedule_table_layout);
		btnSchCon = (Button) schDlg.findViewById(R.id.schedule_btn_conf);
		btnSchCel = (Button) schDlg.findViewById(R.id.schedule_btn_cancel);
		
		txtSchedule.getLayoutParams().height = cellW/2;
		txtSchedule.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, cellW/3));

		// Scroll height is the screen height less the status bar and two and a half cells, left
		// for the heading and the button bar.
		LayoutParams lp = new RelativeLayout.LayoutParams(cellW*8, 
				mHeight - Func.getStatusBarH(this) - cellW*5/2);

		scrollView.setLayoutParams(lp);
		
		// One LayoutParams object is shared by every cell.
		TableRow.LayoutParams cellTL = new TableRow.LayoutParams(cellW, cellW);
		TableRow.LayoutParams rowTL = new TableRow.LayoutParams(cellW*8, cellW);

		weekRow = new TableRow(this);
		
		// First row(weekday)
		for (int i = 0; i < WEEK; i++) {

			txtWeek[i] = new TextView(this);
			txtWeek[i].setLayoutParams(cellTL);
			
			// Header tags use the Col: prefix that SchClickListener matches.
			txtWeek[i].setTag("Col:" + Integer.toString(i));
			txtWeek[i].setText(week[i]);
			txtWeek[i].setTextColor(Color.WHITE);
			txtWeek[i].setGravity(Gravity.CENTER);
			txtWeek[i].setOnClickListener(schClickListener);
			txtWeek[i].setBackgroundResource(R.drawable.schedule_cell_edge_background);
			
			weekRow.addView(txtWeek[i]);
		}
		schTable.addView(weekRow);

		// hour rows
		for (int i = 0; i < HOURS; i++) {

			row[i] = new TableRow(this);
			row[i].setLayoutParams(rowTL);

			// day columns
			for (int j = 0; j < WEEK; j++) {

				txtHR[i * WEEK + j] = new TextView(this);

				// Column 0 of each hour row is its label and row header, tagged Row:i; the other
				// cells are tagged with their own grid index.
				if (j == 0) {

					txtHR[i * WEEK + j].setText(hours_arr[i]);
					txtHR[i * WEEK + j].setTag("Row:" + Integer.toString(i));
					txtHR[i * WEEK + j].setTextColor(Color.WHITE);
					txtHR[i * WEEK + j].setBackgroundResource(R.drawable.schedule_cell_edge_background);
					
				} else {

					txtHR[i * WEEK + j].setTag(Integer.toString(i * WEEK + j));
					txtHR[i * WEEK + j].setTextColor(Color.BLACK);
					
					// Even hours get the white background and odd hours the grey one.
					if(i%2 == 0)
						txtHR[i * WEEK + j].setBackgroundResource(R.drawable.schedule_cell_bg_w);
					else
						txtHR[i * WEEK + j].setBackgroundResource(R.drawable.schedule_cell_bg_g);
				}
				
				txtHR[i * WEEK + j].setLayoutParams(cellTL);
				txtHR[i * WEEK + j].setGravity(Gravity.CENTER);
				txtHR[i * WEEK + j].setOnClickListener(schClickListener);

				row[i].addView(txtHR[i * WEEK + j]);
			}
			schTable.addView(row[i]);
		}
		
		LinearLayout scheduleLL = (LinearLayout) schDlg.findViewById(R.id.schedule_ll);
		scheduleLL.getLayoutParams().height = cellW;		
		btnSchCon.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, cellW/3));
		btnSchCel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, cellW/3));
		
		btnSchCon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The timeout is posted before the task starts; the dialog closes at once and the
				// result shows as a toast.
				showProgress("", Func.getString(RemoteConfig.this, R.string.setting));
				handler.postDelayed(runSchTO, TIMEOUT);	
				startSetSch();
				schDlg.dismiss();				
			}
		});
		
		btnSchCel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				schDlg.dismiss();				
			}
		});
	}
	
	/**************************************************
	 * 			set Bundle 
	 * ***********************************************/
	private Bundle setBundle(){
		
		// FromLive is always false from this screen; NewFPS and HasSiren hold the values from the
		// last parameter reply.
		Bundle bundle = new Bundle();
		bundle.putString("CameraID", sCam);
		bundle.putBoolean("NewFPS", isNewFPS);
		bundle.putBoolean("HasSiren", hasSiren);
		bundle.putBoolean("FromLive", false);
		
		return bundle;
	}
	
	/**************************************************
	 * 			Back to Main
	 * ***********************************************/
	private void back2Main(){
	
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		this.startActivity(intent);
		finish();
	}	
	
	/**************************************************
	 * 			Release Object
	 * ***********************************************/
	private void releaseObj(){
		
		if(thread != null){
			thread.interrupt();
			thread = null;
		}
		
		// Cancelling with true interrupts the worker thread, cutting its 10 s sleep short.
		if(setDTTask != null){
			setDTTask.cancel(true);
			setDTTask = null;
		}
		
		if(setSchTask != null){
			setSchTask.cancel(true);
			setSchTask = null;
		}
		// The grid and schedule data are dropped here, so this must run only when the screen is
		// leaving.
		schDlg = null;
		scrollView = null;
		schTable = null;
		prefMgr = null;
		mWD = null;
		txtWeek = null;
		txtHR = null;
		weekRow = null;
		row = null;
		weekStatus = null;
		dayList = null;
		cmdList = null;
		System.gc();
	}
	
	private void startSetDTTask(){
		
		// Only one date-time task runs at a time; the field is cleared by stopSetDTTask or
		// releaseObj.
		if(setDTTask == null){
			setDTTask = new SetDTTask();
			setDTTask.execute();
		}
	}
	
	/**
	 * Runs from onPostExecute once the resend loop ends. Clearing the field lets startSetDTTask
	 * start a new task.
	 */
	private void stopSetDTTask(){
		
		if(setDTTask != null){
			if(!setDTTask.isCancelled()){
				setDTTask.cancel(true);
			}
			setDTTask = null;
		}
	}
	
	private void startSetSch(){
		
		// Only one schedule task runs at a time; the field is cleared by stopSetSch, a schedule
		// read reply or releaseObj.
		if (setSchTask == null) {
			setSchTask = new SetSchTask();
			setSchTask.execute();
		}
	}	
	
	private void stopSetSch(){
		
		// Also called from ackParser on success, where cancelling ends the task's sleep; clearing
		// the field lets the next confirm start a new task.
		if (setSchTask != null && !setSchTask.isCancelled()) {
			setSchTask.cancel(true);
		}
		setSchTask = null;
	}
	
	private void showProgress(String title, String msg){

		// One ProgressDialog is reused: dismissed, given the new text and shown again; back and
		// outside touches can't cancel it, so only a reply, timeout or failure path closes it.
		if (proDlg != null) {
			if (proDlg.isShowing())
				proDlg.dismiss();

			proDlg.setTitle(title);
			proDlg.setMessage(msg);
			proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			proDlg.setCancelable(false);
			proDlg.setCanceledOnTouchOutside(false);
			proDlg.show();
		}
	}
	
	private void dismissProgress(){
		
		if (proDlg != null) {
			proDlg.dismiss();
		}
	}
	
	/**************************************************
	 * 			Runnables
	 * ***********************************************/
	Runnable runGetAll = new Runnable() {
		@Override
		public void run() {
			
			do {
				
				if (ntilApp != null)
					ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example",
						sACC, sPWD,
						"TalitorCMD_GetALL_PARAM");

				try {
					// TIMEOUT / 10 is 3 000 ms between sends.
					Thread.sleep(TIMEOUT/10);					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!isGetTimeout && !isGetAllDone);
		}
	};
	
	Runnable getAllTO = new Runnable() {
		@Override
		public void run() {
			
			// Only the flag is set; the loop ends at its next check, up to 3 s later.
			if(!isGetAllDone){
				isGetTimeout = true;
			}			
		}
	};
	
	Runnable runDTTO = new Runnable(){

		@Override
		public void run() {
			
			// Runs on the handler's thread, so it can close the dialog and show the toast; the
			// flag stops SetDTTask after its next send.
			if(!isSetDTDone){
				isSetDTTimeout = true;
				dismissProgress();
				ShowToast.show(RemoteConfig.this, 
						Func.getString(RemoteConfig.this, R.string.failed));
			}
		}		
	};
	
	Runnable runSchTO = new Runnable() {
		
		@Override
		public void run() {
			
			// ackParser removes this callback on success; if it fires, the flag ends SetSchTask
			// after its next send and a failure toast is shown.
			if (!isSetSchDone) {

				isSetSchTimeout = true;
				dismissProgress();
				ShowToast.show(RemoteConfig.this, 
						Func.getString(RemoteConfig.this, R.string.failed));
			}						
		}
	};
	
	Runnable runFmtTO = new Runnable() {
		
		@Override
		public void run() {
			
			// After a successful format checkFmt is null and isFmtReceived is true, so this
			// runnable does nothing.
			if(!isFmtReceived){

				isFmtRecTimeout = true;
				dismissProgress();
				ShowToast.show(RemoteConfig.this, 
						Func.getString(RemoteConfig.this, R.string.failed));
			} else if (checkFmt != null) {

				// Taken but never reported finished: the poller ends and reports FMT_FAIL.
				isFmtTimeout = true;
				checkFmt.interrupt();
			}
		}
	};
	
	/**
	 * Polls GetFORMAT every 6 s. It stops when a GetFORMAT reply sets isFmtDone or isFmtTimeout,
	 * or when runFmtTO sets isFmtTimeout because no final reply came within 60 s.
	 */
	Runnable runCheckFmt = new Runnable() {
		
		@Override
		public void run() {

			// Waits first and then sends, so the first GetFORMAT goes out 6 s after the poller
			// starts.
			while (!isFmtDone && !isFmtTimeout) {
				
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}

				// Flags are checked again after the sleep, since an interrupt from ackParser or
				// runFmtTO ends the sleep early and must not trigger one more send.
				if (!isFmtDone && !isFmtTimeout) {
					ntilApp.CPlatformSendProtocolCommand(sCam + "@relay.example",
							sACC, sPWD,
							"TalitorCMD_GetFORMAT_STORAGE");
				}
			}
			
			// A final status 0 reply also sets isFmtTimeout, so that path reports failure here
			// too.
			if (isFmtTimeout) {
				
				sendMsg2Hdr(FMT_FAIL);
			}
		}
	};
	
	Runnable runResetTO = new Runnable() {
		
		@Override
		public void run() {
			
			// ackParser removes this callback when a status 2 reply arrives first.
			if (!isResetDone) {
				
				isResetTimeout = true;
				dismissProgress();
				ShowToast.show(RemoteConfig.this,
						Func.getString(RemoteConfig.this, R.string.failed));
			}
		}
	};
		
	/**************************************************
	 * 			ACK parser
	 * ***********************************************/
	private void ackParser(String ack){
		
		// Replies without a colon are ignored; after the split, status[1] starts with the result
		// digit, so a reply "TalitorCMD_SetDATE_TIME:2" counts as success.
		if(ack.contains(":")){
			
			String[] status = ack.split(":");
			
			// Branches are tested in order with contains, so a reply matching two names takes the
			// first branch.
			if (ack.contains("TalitorCMD_GetALL_PARAM")) {

				// Replies that also contain CMD_GetFunc are skipped here and in the schedule read
				// branches.
				if (!ack.contains("CMD_GetFunc")) {
					
					isGetAllDone = true;
					dismissProgress();
					paramParser(ack);
				}				
			} else if (ack.contains("TalitorCMD_SetDATE_TIME:")) {

				// For set commands 2 means success; any other digit is ignored and the resend loop
				// or timeout carries on.
				if (status[1].substring(0, 1).equals("2")) {
					
					isSetDTDone = true;
					handler.removeCallbacks(runDTTO);
					dismissProgress();
					sendMsg2Hdr(DONE);
				}			
				
			} else if (ack.contains("TalitorCMD_SetSCHEDULE_NORMAL:")) {
				
				if (status[1].substring(0, 1).equals("2")) {
					
					isSetSchDone = true;
					// Stops the resend task, then cancels the timeout, so neither reports after
					// this success.
					stopSetSch();					
					handler.removeCallbacks(runSchTO);
					dismissProgress();
					sendMsg2Hdr(DONE);
				}
				
			} else if (ack.contains("TalitorCMD_SetSCHEDULE_PIR:")) {
				
				if (status[1].substring(0, 1).equals("2")) {
					
					isSetSchDone = true;
					stopSetSch();					
					handler.removeCallbacks(runSchTO);
					dismissProgress();
					sendMsg2Hdr(DONE);
				}
			}else if (ack.contains("TalitorCMD_SetFORMAT_STORAGE")){
				
				// 1 means the camera accepted the format; completion is then polled with
				// GetFORMAT, and a repeated acceptance starts no second poller while checkFmt is
				// set.
				if (status[1].substring(0, 1).equals("1")) {
					
					isFmtReceived = true;
					isFmtDone = false;
					isFmtTimeout = false;

					if (checkFmt == null) {
						checkFmt = new Thread(runCheckFmt);
						checkFmt.start();
					}
				}
				
			}else if (ack.contains("TalitorCMD_SetRESET_TO_DEFAULT")){
				
				if(status[1].substring(0, 1).equals("2")){

					isResetDone = true;
					handler.removeCallbacks(runResetTO);
					dismissProgress();
					sendMsg2Hdr(RESET_DEF);
				}				
			}else if (ack.contains("TalitorCMD_GetFORMAT_STORAGE")){
				
				// 2 ends polling with success and 0 with failure; any other digit lets polling
				// continue.
				if (status[1].substring(0, 1).equals("2")) {
					
					isFmtDone = true;
					if (checkFmt != null) {
						checkFmt.interrupt();
						checkFmt = null;
					}
					dismissProgress();
					sendMsg2Hdr(DONE);
				}
				else if(status[1].substring(0, 1).equals("0")){
					
					// Setting isFmtTimeout makes the interrupted poller post FMT_FAIL, which shows
					// the failure toast.
					isFmtTimeout = true;
					if (checkFmt != null) {
						checkFmt.interrupt();
						checkFmt = null;
					}
					dismissProgress();
				}				
			} else if (ack.contains("TalitorCMD_GetSCHEDULE_PIR")) {
				
				if (!ack.contains("CMD_GetFunc")) {
					
					// A read reply stops any schedule write still resending before the grid is
					// reloaded from the reply.
					if (setSchTask != null && !setSchTask.isCancelled()) {
						setSchTask.cancel(true);
					}
					setSchTask = null;										
					scheduleParserRead(ack);
				}
			} else if (ack.contains("TalitorCMD_GetSCHEDULE_NORMAL")) {
				
				if (!ack.contains("CMD_GetFunc")) {
					
					if (setSchTask != null && !setSchTask.isCancelled()) {
						setSchTask.cancel(true);
					}
					setSchTask = null;
					
					scheduleParserRead(ack);
				}
			}
		}
	}
	
	/**************************************************
	 * 			ALL Parameters parser
	 * ***********************************************/
	private void paramParser(String params){
		
		// ParameterParser is called through the class; the parsed values are read back right after
		// parsing.
		ParameterParser.parseAllParam(params);
		sParams = ParameterParser.getParams();
		sDateTime = ParameterParser.getDateTime();
		sMainFw = ParameterParser.getMainFW();
		sRemainTime = ParameterParser.getRemainTime();
		sBattery = ParameterParser.getPower();
		sWiFiFw = ParameterParser.getWifiFw();
		sName = ParameterParser.getCamName();
		MBMode = ParameterParser.getMainBoardMode();
		// MBMode must be numeric; its value selects CONT_MODE or PIR_MODE for the schedule.
		schMode = Integer.valueOf(MBMode);
		
		sendMsg2Hdr(GET_PARAMS);
		
		// Is NEW FPS
		String[] fwParts = sMainFw.split("\\.");		
		// The main firmware version needs at least four dot-separated numeric parts, read as
		// d0.d1.d2.d3.
		int d0 = Integer.valueOf(fwParts[0]);
		int d1 = Integer.valueOf(fwParts[1]);
		int d2 = Integer.valueOf(fwParts[2]);
		int d3 = Integer.valueOf(fwParts[3]);

		if ((d0 == 4 && d1 == 0 && (((d2 == 0 || d2 == 3) && d3 >= 16) || (d2 == 5 && d3 >= 7)))
				|| (d0 == 4 && d1 == 1 && ((d2 == 3 && d3 >= 1) || d2 > 3))
				|| (d0 == 4 && d1 == 2) || (d0 == 4 && d1 == 3)) {
			
			isNewFPS = true;
		} else {
			isNewFPS = false;
		}
		
		// Has siren
		if(d0 == 4 && d1 == 3 && d2 == 3){
			
			// Reached only for 4.3.3 firmware, any build.
			hasSiren = true;
		}
		else{
			hasSiren = false;
		}
	}

	/**************************************************
	 * 			Send Message to Handler, message with Scheduler day index
	 * ***********************************************/
	private void sendSchClick(int what, int index){

		// arg1 carries the row index for CLK_ROW or the column index for CLK_COL.
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = index;
		handler.sendMessage(msg);
	}
	
	private void sendMsg2Hdr(int what){
		
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	/**
	 * Created with the activity, so it is bound to the main thread; background loops and reply
	 * callbacks post here to change views.
	 */
	Handler handler = new Handler(new Handler.Callback() {
				
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case CLK_COL:
				
				// Column 0 is the corner cell: it cycles weekStatus[0] and applies the new state
				// to every hour of all seven days and to dayList[0].
				if (msg.arg1 == 0) {// click week
					
					switch(schMode){
					case CONT_MODE:
						
						switch(weekStatus[msg.arg1]){
						case NONE:
							weekStatus[msg.arg1] = CONT;
							
							// Day headers get the same state, so a later day-header click
							// continues its cycle from there.
							for(int i=1; i<WEEK; i++){
								weekStatus[i] = CONT;
								for(int j = 0; j < HOURS; j++){
									dayList.get(0)[j] = CONT;								
									dayList.get(i)[j] = CONT;
									txtHR[j * WEEK + i].setText("C");
								}
							}							
							break;
						case CONT:
							weekStatus[msg.arg1] = MOTION;
							
							for(int i=1; i<WEEK; i++){
								weekStatus[i] = MOTION;
								for(int j = 0; j < HOURS; j++){
									dayList.get(0)[j] = MOTION;								
									dayList.get(i)[j] = MOTION;
									txtHR[j * WEEK + i].setText("M");
								}
							}							
							break;
						case MOTION:
							weekStatus[msg.arg1] = NONE;
							
							for(int i=1; i<WEEK; i++){
								weekStatus[i] = NONE;
								for(int j = 0; j < HOURS; j++){
									dayList.get(0)[j] = NONE;								
									dayList.get(i)[j] = NONE;
									txtHR[j * WEEK + i].setText("-");
								}
							}							
							break;
						}
						
						break;
						
					case PIR_MODE:
						
						switch(weekStatus[msg.arg1]){
						case NONE:
							weekStatus[msg.arg1] = CONT;
							
							for(int i=1; i<WEEK; i++){
								weekStatus[i] = CONT;
								for(int j = 0; j < HOURS; j++){
									dayList.get(0)[j] = CONT;								
									dayList.get(i)[j] = CONT;
									txtHR[j * WEEK + i].setText("P");
								}
							}							
							break;
						case CONT:
							weekStatus[msg.arg1] = MOTION;
							
							for(int i=1; i<WEEK; i++){
								weekStatus[i] = MOTION;
								for(int j = 0; j < HOURS; j++){
									dayList.get(0)[j] = MOTION;								
									dayList.get(i)[j] = MOTION;
									txtHR[j * WEEK + i].setText("C");
								}
							}							
							break;
						case MOTION:
							weekStatus[msg.arg1] = NONE;
							
							for(int i=1; i<WEEK; i++){
								weekStatus[i] = NONE;
								for(int j = 0; j < HOURS; j++){
									dayList.get(0)[j] = NONE;								
									dayList.get(i)[j] = NONE;
									txtHR[j * WEEK + i].setText("-");
								}
							}							
							break;
						}
						
						break;
					}
					
					 
				} else {// click day
					
					// A day header sets all 24 hours of its column to the next state in that
					// column's own cycle.
					switch(schMode){
					case CONT_MODE:
						
						switch(weekStatus[msg.arg1]){
						case NONE:
							weekStatus[msg.arg1] = CONT;
							
							for(int i = 0; i < HOURS; i++){
								dayList.get(msg.arg1)[i] = CONT;
								txtHR[i * WEEK + msg.arg1].setText("C");
							}
							break;
						
						case CONT:
							weekStatus[msg.arg1] = MOTION;
							
							for(int i = 0; i < HOURS; i++){

								dayList.get(msg.arg1)[i] = MOTION;
								txtHR[i * WEEK + msg.arg1].setText("M");
							}
							break;
						
						case MOTION:
							weekStatus[msg.arg1] = NONE;
							
							for(int i = 0; i < HOURS; i++){

								dayList.get(msg.arg1)[i] = NONE;
								txtHR[i * WEEK + msg.arg1].setText("-");
							}
							break;
						}
						
						break;
						
					case PIR_MODE:

						switch(weekStatus[msg.arg1]){
						case NONE:
							weekStatus[msg.arg1] = CONT;
							
							for(int i = 0; i < HOURS; i++){
								dayList.get(msg.arg1)[i] = CONT;
								txtHR[i * WEEK + msg.arg1].setText("P");
							}
							break;
						
						case CONT:
							weekStatus[msg.arg1] = MOTION;
							
							for(int i = 0; i < HOURS; i++){

								dayList.get(msg.arg1)[i] = MOTION;
								txtHR[i * WEEK + msg.arg1].setText("C");
							}
							break;
						
						case MOTION:
							weekStatus[msg.arg1] = NONE;
							
							for(int i = 0; i < HOURS; i++){

								dayList.get(msg.arg1)[i] = NONE;
								txtHR[i * WEEK + msg.arg1].setText("-");
							}
							break;
						}
						
						break;
					}					
				}
				break;
			
			// A row header cycles the state kept in dayList[0] for that hour and applies it to the
			// same hour of days 1 to 7; for other mode values nothing changes.
			case CLK_ROW:
				
				if(schMode == PIR_MODE){
					
				switch (dayList.get(0)[msg.arg1]) {
				case NONE:

					dayList.get(0)[msg.arg1] = CONT;

					for (int i = 1; i < WEEK; i++) {

						dayList.get(i)[msg.arg1] = CONT;
						txtHR[msg.arg1 * WEEK + i].setText("P");
					}
					break;
				case CONT:

					dayList.get(0)[msg.arg1] = MOTION;

					for (int i = 1; i < WEEK; i++) {

						dayList.get(i)[msg.arg1] = MOTION;
						txtHR[msg.arg1 * WEEK + i].setText("C");
					}
					break;
				case MOTION:

					dayList.get(0)[msg.arg1] = NONE;

					for (int i = 1; i < WEEK; i++) {

						dayList.get(i)[msg.arg1] = NONE;
						txtHR[msg.arg1 * WEEK + i].setText("-");
					}
					break;
				}
				}
				else if(schMode == CONT_MODE){
					
					switch (dayList.get(0)[msg.arg1]) {
					case NONE:

						dayList.get(0)[msg.arg1] = CONT;

						for (int i = 1; i < WEEK; i++) {

							dayList.get(i)[msg.arg1] = CONT;
							txtHR[msg.arg1 * WEEK + i].setText("C");
						}
						break;
					case CONT:

						dayList.get(0)[msg.arg1] = MOTION;

						for (int i = 1; i < WEEK; i++) {

							dayList.get(i)[msg.arg1] = MOTION;
							txtHR[msg.arg1 * WEEK + i].setText("M");
						}
						break;
					case MOTION:

						dayList.get(0)[msg.arg1] = NONE;

						for (int i = 1; i < WEEK; i++) {

							dayList.get(i)[msg.arg1] = NONE;
							txtHR[msg.arg1 * WEEK + i].setText("-");
						}
						break;
					}
				}
				
				break;
				
			case GET_PARAMS:
				
				// Appends the firmware lines only while the text is still the bare title, so later
				// GetALL replies add nothing.
				if (txtFw.getText().equals(fw_title)) {
					txtFw.setText(txtFw.getText()
							+ "\n" + Func.getString(RemoteConfig.this, R.string.main_fw) + sMainFw
							+ "\n" + Func.getString(RemoteConfig.this, R.string.wifi_fw) + sWiFiFw);
				}
				break;
				
			case RESET_DEF:

				ShowToast.show(RemoteConfig.this,
						Func.getString(RemoteConfig.this, R.string.done));
				break;
				
			// Clearing checkFmt lets a later format start a new poller.
			case FMT_FAIL:

				dismissProgress();
				ShowToast.show(RemoteConfig.this,
						Func.getString(RemoteConfig.this, R.string.failed));

				if (checkFmt != null) {
					checkFmt.interrupt();
					checkFmt = null;
				}
				break;
				
			case READ_SCH:
				
				// Redraws days 1 to 7 from dayList; column 0 and weekStatus keep their values.
				if(schMode == PIR_MODE){
					
					for(int i=0; i<HOURS; i++){
						
						for(int j=1; j<WEEK; j++){
						
							switch(dayList.get(j)[i]){
							case NONE:
								txtHR[i*WEEK+j].setText("-");
								break;
							case CONT:
								txtHR[i*WEEK+j].setText("P");
								break;
							case MOTION:
								txtHR[i*WEEK+j].setText("C");
								break;
							}						
						}					
					}
				}
				else{
					
					for(int i=0; i<HOURS; i++){
						
						for(int j=1; j<WEEK; j++){
						
							switch(dayList.get(j)[i]){
							case NONE:
								txtHR[i*WEEK+j].setText("-");
								break;	
							case CONT:
								txtHR[i*WEEK+j].setText("C");
								break;
							case MOTION:
								txtHR[i*WEEK+j].setText("M");
								break;
							}						
						}					
					}
				}
				
				break;
				
			case DONE:
				ShowToast.show(RemoteConfig.this, 
						Func.getString(RemoteConfig.this, R.string.done));
				break;
				
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	/**************************************************
	 * 			C2C channel listener
	 * ***********************************************/
	private C2CListener c2CListener = new C2CListener() {

		@Override
		protected void receiveMessage(C2CEvent event) {
		
			
		}

		@Override
		protected void receiveCommand(C2CChannel channel, C2CCommand command) {

			// Only non-empty text commands on the protocol channel are parsed; messages, video and
			// audio are ignored.
			if(channel instanceof ProtocolChannel){
				
				if (command instanceof StringCommand) {
					String sCmd = ((StringCommand) command).getCommand();

					if (!sCmd.equals("")) {
						ackParser(sCmd);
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
	
}//End of RemoteConfig Class
