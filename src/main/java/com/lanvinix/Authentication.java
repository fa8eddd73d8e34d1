/*
 * Lets the user change a camera's stored account, password and display name, and confirms the
 * change with the camera over the C2C channel. onCreate loads the saved values through
 * PrefManager, keyed by the CameraID extra, wires the buttons, sizes the layout and posts
 * FILL_DATA so the edit fields show those values. Confirm checks the input and, if any field
 * changed, sends a set command, shows a spinner, arms a 60-second timeout and starts a polling
 * timer. Replies come through the C2C listener, which is registered only between onStart and
 * onStop, and go to ackParser. setDone then saves newData and adopts the new values; if the
 * timeout fires first, the old values are put back in the fields.
 */
package com.lanvinix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dialog.CustomDialog;
import com.dialog.DialogMgmt;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.ProtocolChannel;
import com.norvevia.c2c.RTPChannel;
import com.norvevia.c2c.StringCommand;
import com.cynonix.HDViewer;

import ez.see.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.PrefManager;
import ntil.util.BannerLayout;

public class Authentication extends Activity {
	private final static String TAG = "Authentication";
	/**
	 * Delay in milliseconds (60,000) between sending the set command and runSetCamTimeout running.
	 */
	private static final int TIMEOUT = 60*1000;
	private static final int DONE = 1;
	private static final int GET_PARAMS = 0;
	private static final int FILL_DATA = 2;
	/**
	 * The s* fields hold the camera's currently saved values; newACC, newPWD and newName hold
	 * validated input that is adopted only in setDone.
	 */
	String sCam, sACC, sPWD, sName, sLoc, sNoti;
	String newACC, newPWD, newName;
	/**
	 * Six slots in this order: camera ID, account, password, name, notification, location; setDone
	 * passes the whole array to prefMgr.EditData.
	 */
	String[] newData;
	/**
	 * Reset to false when a set command is sent and set to true in setDone; the timeout runnable,
	 * DetectTask and setDone all check it, so only the first outcome takes effect.
	 */
	boolean isDone;
	/**
	 * isLive comes from the FromLive extra and decides whether Exit relaunches HDViewer; isDetect
	 * turns true on the first DetectTask run, and only after that is a GET_ALL_PARAM reply counted
	 * as success.
	 */
	boolean isLive, isDetect;
	
	PrefManager prefMgr;
	ProgressDialog proDlg;
	NtilApplication ntilApp;
	Timer detectTimer;
	
	BannerLayout bl;
	DialogMgmt dialogMgmt;
	
	RelativeLayout rl_nav, rl_cam;
	LinearLayout ll_cam_conf, ll_acc, ll_pw, ll_name;
	TextView txt_cam_conf, txt_cam_id, txt_acc, txt_pw, txt_name;
	EditText edit_acc, edit_pwd, edit_name;
	Button btnExit, btnEmp, btnConf;
	/*
	 * To initialize Ntil application data.
	 */
	private void initData(){
		// Empty defaults are what the equals comparisons in the confirm handler use when no extras
		// arrive.
		sACC = ""; sPWD = "";sName="";
		newData = new String[6];
		
		ntilApp = (NtilApplication) this.getApplicationContext();
		prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));
		proDlg = new ProgressDialog(this);
		bl = new BannerLayout();
		dialogMgmt = new DialogMgmt(this);

		isDetect = false;
		// getBundle reads through prefMgr, so it has to run after prefMgr is created above.
		getBundle();
	}
	
	/*
	 * To get the bundle data from the previous page.
	 */
	private void getBundle(){
		// Without extras, sCam, sNoti and sLoc stay null and isLive stays false.
		Bundle bundle = this.getIntent().getExtras();
	    if(bundle != null){
	    	sCam = bundle.getString("CameraID");
	    	sACC = prefMgr.readACC(sCam);
	    	sPWD = prefMgr.readPW(sCam);
	    	sName = prefMgr.readDvrName(sCam);
	    	sNoti = prefMgr.readNotification(sCam);
	    	sLoc = prefMgr.readLocation(sCam);
		    isLive = bundle.getBoolean("FromLive");
	    }
	}
	
	/*
	 * To release the data which has initialized.
	 */
	private void releaseObjs(){
		// Stops polling, closes the spinner and cancels any pending timeout, so none of them runs
		// against a destroyed activity.
		stopTimer();
		dismissProgress();
		handler.removeCallbacks(runSetCamTimeout);
		prefMgr = null; proDlg = null; bl = null; dialogMgmt = null; 
	}
	
	private void findViews(){
		rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);
		btnExit = (Button) findViewById(R.id.nav_btn1);
		btnEmp = (Button) findViewById(R.id.nav_btn2);
		rl_cam = (RelativeLayout) findViewById(R.id.npc_rl_cam);
		ll_cam_conf = (LinearLayout) findViewById(R.id.npc_ll_camera_confirm);
		ll_acc = (LinearLayout) findViewById(R.id.npc_ll_cam_acc);
		ll_pw = (LinearLayout) findViewById(R.id.npc_ll_pw);
		ll_name = (LinearLayout) findViewById(R.id.npc_ll_name);
		txt_cam_conf = (TextView) findViewById(R.id.npc_txt_cam_acc);
		txt_cam_id = (TextView) findViewById(R.id.npc_txt_cam_id);
		txt_acc = (TextView) findViewById(R.id.npc_txt_acc);
		txt_pw = (TextView) findViewById(R.id.npc_txt_pw);
		txt_name = (TextView) findViewById(R.id.npc_txt_name);
		edit_acc = (EditText) findViewById(R.id.npc_edit_acc);
		edit_pwd = (EditText) findViewById(R.id.npc_edit_pw);
		edit_name = (EditText) findViewById(R.id.npc_edit_name);
		btnConf = (Button) findViewById(R.id.npc_btn_cam);
	}
	
	private void renderUI(){
		// p.first is used as the screen width and p.second as the height; the nav bar height is
		// derived from the width.
		Pair<Integer, Integer> p = Func.getWH(this);
		int nav_h = bl.result_nav(p.first);
		
		renderNav(p.first, nav_h);
		renderCam(p.first, p.second);
		
		sendMsg2Hdr(FILL_DATA);
	}
	
	/*
	 * ---------------------------------ASYNCHRONOUS PART-------------------------------------
	 */
	Handler handler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			// DONE is posted by setDone and shows the success toast; FILL_DATA copies the current
			// saved values into the edit fields.
			switch(msg.what){
				case DONE:
					ShowToast.show(Authentication.this, Func.getString(Authentication.this, R.string.done));
					break;
				case FILL_DATA:
					edit_acc.setText(sACC);
					edit_pwd.setText(sPWD);
					edit_name.setText(sName);
					break;
			}
			return false;
		}
		
	});
	
	/**
	 * If no success has arrived within TIMEOUT, this closes the spinner, reports failure, puts the
	 * saved values back in the fields and stops polling; removeCallbacks also drops any extra copy
	 * posted by a second Confirm press.
	 */
	Runnable runSetCamTimeout = new Runnable(){

		@Override
		public void run() {
			if (!isDone){
				dismissProgress();
				ShowToast.show(Authentication.this, Func.getString(Authentication.this, R.string.failed));
				edit_acc.setText(sACC);
				edit_pwd.setText(sPWD);
				edit_name.setText(sName);
				handler.removeCallbacks(runSetCamTimeout);
				stopTimer();
			}
		}
		
	};
	
	/**
	 * Queues the code on the handler, which was created on the activity's thread, so DONE and
	 * FILL_DATA are handled there whichever thread calls this.
	 */
	private void sendMsg2Hdr(int what){
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	/*
	 * --------------------------------------LISTENER PART----------------------------------------
	 */
	private void setListener(){
		btnExit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// When opened from live view, returns there with the current saved credentials
				// before finishing.
				if (isLive)
					go2HDViewer();
				finish();
			}
			
		});
		
		btnConf.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Account and password must be one or more ASCII letters or digits. The name must
				// start with a letter, digit or @, then may add hyphens, underscores or
				// whitespace, so "Front door" passes and "-cam" fails. Neither pattern allows a
				// comma.
				Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
				Pattern pattern2 = Pattern.compile("^[A-Za-z0-9@]+[A-Za-z0-9@\\-\\_\\s]*$");
				// newData is filled before validation, so rejected input still lands in the array
				// while newACC, newPWD and newName keep their earlier values.
				newData[0] = sCam; 
				newData[1] = edit_acc.getText().toString();
				newData[2] = edit_pwd.getText().toString();
				newData[3] = edit_name.getText().toString();
				newData[4] = sNoti;
				newData[5] = sLoc; 
				if ((pattern.matcher(newData[1]).matches()) && (pattern.matcher(newData[2]).matches()) && (pattern2.matcher(newData[3]).matches())){
					newACC = newData[1];
					newPWD = newData[2];
					newName = newData[3];
				}
				else{
					// Invalid input only shows the SAVE_DATA dialog; no command is sent.
					dialogMgmt.showCustomDialog(CustomDialog.SAVE_DATA, 3000, "");
					return;
				}
				
				// If all three values equal the saved ones, nothing is sent and no feedback is
				// shown.
				if ((!sACC.equals(newACC)) || (!sPWD.equals(newPWD)) || (!sName.equals(newName))){
					showProgress("", Func.getString(Authentication.this, R.string.setting));
					// isDone is reset and the timeout armed before the command goes out, so a fast
					// reply cannot be overwritten by this setup.
					isDone = false;
					handler.postDelayed(runSetCamTimeout, TIMEOUT);
					// The comma separates the new account, password and name, which the patterns
					// keep free of commas; the command itself is sent with the old credentials.
					String cmd_acc_pw = "TalitorCMD_SetAccPwd:" + newACC + "," + newPWD + "," + newName;
					ntilApp.CPlatformSendProtocolCommand(sCam + "@c2c-service.example", sACC, sPWD, cmd_acc_pw);
					startDetectTimer();
				}
			}
			
		});
	}
	
	/*
	 * --------------------------------DISPLAY PART----------------------------------------------
	 */
	private void renderNav(int w, int h){
		Pair<Integer, Integer> p = Func.getBtnSz(w, h);
		int sz = Func.getNavFontSz(w);
		
		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = h;
		
		btnExit.setText(Func.getString(this, R.string.exit));
		btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		btnExit.getLayoutParams().width = p.first;
		btnExit.getLayoutParams().height = p.second;

		// The second nav button is collapsed to zero size and made unclickable.
		btnEmp.getLayoutParams().width = 0;
		btnEmp.getLayoutParams().height = 0;
		btnEmp.setClickable(false);
	}
	
	private void renderCam(int w, int h){
		// Each row is h/14 tall and labels take half the width, with edit fields and the button at
		// 4/5 of that; for 1080x1920 this gives height 137, width 540 and edit_w 432 (540/5*4),
		// and text is height/3 = 45 px converted by px2dip.
		int height = h/14;
		int width = w/2;
		int edit_w = width/5*4;
		
		ll_cam_conf.getLayoutParams().height = height;
		ll_acc.getLayoutParams().height = height;
		ll_pw.getLayoutParams().height = height;
		ll_name.getLayoutParams().height = height;
		
		txt_cam_conf.getLayoutParams().width = width;
		txt_cam_conf.getLayoutParams().height = height;
		txt_cam_conf.setText(Func.getString(this, R.string.camera));
		txt_cam_conf.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
		txt_cam_id.getLayoutParams().width = width;
		txt_cam_id.getLayoutParams().height = height;
		txt_cam_id.setText(sCam);
		txt_cam_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
		
		txt_acc.getLayoutParams().width = width;
		txt_acc.getLayoutParams().height = height;
		txt_acc.setText(Func.getString(this, R.string.user_name));
		txt_acc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
		edit_acc.getLayoutParams().width = edit_w;
		edit_acc.getLayoutParams().height = height;
		edit_acc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
		
		txt_pw.getLayoutParams().width = width;
		txt_pw.getLayoutParams().height = height;
		txt_pw.setText(Func.getString(this, R.string.pwd));
		txt_pw.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
		edit_pwd.getLayoutParams().width = edit_w;
		edit_pwd.getLayoutParams().height = height;
		edit_pwd.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
		
		txt_name.getLayoutParams().width = width;
		txt_name.getLayoutParams().height = height;
		txt_name.setText(Func.getString(this, R.string.camera_name));
		txt_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
		edit_name.getLayoutParams().width = edit_w;
		edit_name.getLayoutParams().height = height;
		edit_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
		
		btnConf.getLayoutParams().width = edit_w;
		// The confirm button is 5 px shorter than the other rows.
		btnConf.getLayoutParams().height = height-5;
		btnConf.setText(Func.getString(this, R.string.confirm));
		btnConf.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, height/3));
	}
	
	/**
	 * The dialog cannot be cancelled, so only setDone or the timeout closes it; the null check
	 * covers calls after releaseObjs.
	 */
	private void showProgress(String title, String msg){
		if (proDlg != null){
			proDlg.setTitle(title);
			proDlg.setMessage(msg);
			proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			proDlg.setCancelable(false);
			proDlg.setCanceledOnTouchOutside(false);
			if(!proDlg.isShowing())
				proDlg.show();
		}
	}
	
	private void dismissProgress(){
		if (proDlg != null)
			proDlg.dismiss();
	}
	
	/*
	 * To launch HD Viewer for this camera.
	 */
	private void go2HDViewer(){
		Intent i = new Intent();
		i.setClass(this, HDViewer.class);
		Bundle bundle = new Bundle();
		bundle.putString("CameraID", sCam);
		bundle.putString("Account", sACC);
		bundle.putString("Password", sPWD);
		bundle.putString("FromQR", "N");
		i.putExtras(bundle);
		startActivity(i);
	}
	
	/*
	 * To create a task to detect the configure result.
	 */
	private class DetectTask extends TimerTask{

		/**
		 * Runs on the Timer's thread. Each run asks for all parameters using the new credentials
		 * until isDone is set, and ackParser then treats the reply as success.
		 */
		@Override
		public void run() {
			isDetect = true;
			if (!isDone && ntilApp != null){
				ntilApp.CPlatformSendProtocolCommand(sCam + "@c2c-service.example", newACC, newPWD, "TalitorCMD_GetALL_PARAM");
			}
		}
		
	}
	
	private void startDetectTimer(){
		if (detectTimer == null){
			detectTimer = new Timer();
			// First run 20 s after Confirm, then every 5 s until stopTimer; the null check stops a
			// second Confirm from starting a second timer.
			detectTimer.schedule(new DetectTask(), 1000*20, 1000*5);
		}
	}
	
	private void stopTimer(){
		if (detectTimer != null){
			detectTimer.cancel();
			detectTimer.purge();
			detectTimer = null;
			// Clearing isDetect means a later GET_ALL_PARAM reply is ignored until polling starts
			// again.
			isDetect = false;
		}
	}
	
	/*
	 * To parse the acknowledge of a command sent to the camera.
	 */
	private void ackParser(String ack){
		// Replies without a colon are ignored. For a SetAccPwd reply, status[1] is the text after
		// the first colon, and a leading '2' counts as success; "TalitorCMD_SetAccPwd:200" gives
		// "200", then "2", then setDone.
		if (ack.contains(":")){
			String[] status = ack.split(":");
			//Use the first character of the acknowledge.
			if (ack.contains("TalitorCMD_SetAccPwd:")){
				if (status[1].substring(0, 1).equals("2")){
					setDone();
				}
			}
			else if (ack.contains("TalitorCMD_GetALL_PARAM")){
				// A parameter reply counts as confirmation only once polling has begun.
				if (isDetect)
					setDone();
			}
		}
	}
	
	private void setDone(){
		// Guarded by isDone so a second acknowledgement does nothing. The timeout is cancelled
		// before saving, and the new values become the saved ones only here.
		if (!isDone){
			isDone = true;
			handler.removeCallbacks(runSetCamTimeout);
			prefMgr.EditData(newData);
			sACC = newACC; 
			sPWD = newPWD;
			sName = newName;
			dismissProgress();
			stopTimer();
			sendMsg2Hdr(DONE);
		}
	}
	
	/*
	 * ------------------------------------NDK PART-----------------------------------------------------
	 */
	 private C2CListener c2CListener = new C2CListener() { 
			
			@Override
			protected void receiveVideo(MediaFrame mediaFrame) {
			}
			
			@Override
			protected void receiveMessage(C2CEvent event) {
				event.getLine();
				switch (event) {
				}
			}
			
			@Override
			protected void receiveCommand(C2CChannel channel, C2CCommand command) {
				// String commands from both the protocol channel and the RTP channel go to
				// ackParser; other channel or command types are ignored.
				if (channel instanceof ProtocolChannel && command instanceof StringCommand) {
					 ackParser(((StringCommand) command).getCommand());
				}
				else if (channel instanceof RTPChannel && command instanceof StringCommand) {
					 ackParser(((StringCommand) command).getCommand());
				}
			}
			
			@Override
			protected void receiveAudio(MediaFrame mediaFrame) {
			}
				 
		};
	
	/*
	 * -------------------------------BASIC FUNCTION PART--------------------------------------------------
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Keeps the status bar visible and drops the title bar; requestWindowFeature must come
		// before setContentView.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_authentication);
		
		// setListener needs the views and dialogMgmt, and renderUI needs bl and sCam, so this
		// order has to hold.
		findViews();
		initData();
		setListener();
		renderUI();
	}
	
	@Override
	protected void onStart() {
		// Replies that arrive while the activity is stopped are not seen, although the timeout and
		// the timer keep running.
		ntilApp.addC2CListener(c2CListener);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		ntilApp.removeC2CListener(c2CListener);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// releaseObjs runs after the framework's onDestroy and nulls the helpers, which
		// showProgress and dismissProgress check.
		releaseObjs();
	}
}
