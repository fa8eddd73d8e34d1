/*
 * Plays a live camera stream. On creation it reads connection settings from the launching Intent,
 * starts a call through the application object with this activity as callback target, and sizes
 * every view from the screen width and height. Decoded frames arrive in JPushVideo, are drawn on
 * the GL view, counted for a once-a-second FPS readout and kept as the source for snapshots; audio
 * samples go into a circular buffer that a dedicated thread drains into an AudioTrack while sound
 * is on. Text commands and numeric events from the call are handled on AsyncTasks that update
 * channel buttons, the DVR name, channel availability and the log. Timer and worker threads reach
 * the UI through mHandler messages, and leaving ends the call, releases resources and exits the
 * process.
 */
package com.cynonix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dialog.DialogMgmt;
import com.sellalin.AdoCircularBuf;
import com.sellalin.FAACEncorder;
import com.interface_helper.ScreenEventHelper;
import com.cynonix_message.MessageDef;
import com.alronex.GLView;
import com.lanvinix.ShowToast;

import ez.see.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.MainActivity;
import ntil.hikari.PrefManager;

import ntut.ntil.ffmpeg.FFMPEG;
import ntut.ntil.ffmpeg.FFMPEGListener;
import ntut.ntil.viewer.NTILCallback;

public class M15Viewer extends Activity implements NTILCallback, FFMPEGListener, ScreenEventHelper {
	Button btnSnap, btnSound, btnStop, btnInfo, btnLog, btnFps, btnDone;
	Button btn1, btn2, btn3, btn4, btn5;

	Thread adoThread;
	AudioTrack adoTrack;
	AdoCircularBuf cirBuf;
	FAACEncorder faac;

	File ezseeFld, logFile;
	/**
	 * isKillProc is set only by the stop button; it ends the audio loop, makes onPause call
	 * stopCall and makes NTILCommandPush drop commands. isSoundOn gates both buffering in
	 * NTILAudioPush and playback in audioRun. isVdoStr makes the first-frame setup in JPushVideo
	 * run once, and isDvrSaved limits the DVR name to one preference save per activity.
	 */
	boolean isDvrSaved, isKillProc, isSoundOn, isSnapOn, isVdoStr;

	// UI
	TextView txtEzsee, txtCam, txtDvr, txtLog, txtProg1, txtProg2, txtFps;
	private ImageView imgTopBnr, imgBtmBnr;
	LinearLayout ll_Top, ll_Mid, ll_NavBar, ll_SegBar, ll_ChBtn;
	FrameLayout fl;
	RelativeLayout rl_prog;
	ProgressBar progBar;
	ViewFlipper vf;

	/**
	 * Codes handled by mHandler; sendMsg posts them from any thread so that the work runs on the
	 * thread that owns mHandler.
	 */
	private static final int CALL_STOP_EVENT = 2, HIDE_PROGRESS_EVENT = 1, SNAP_DONE_EVENT = 3;
	private PrefManager prefMgr = null;
	private MessageDef msgDef = null;
	private DialogMgmt dlgMgmt = null;
	private PlatformCommand mCmd = null;
	private GLView mGLView = null;
	// AsyncTask
	private CmdTask cmdTask = null;
	private LogTask logTask = null;
	// Log info
	Handler hdrInfo;
	private int fpsCount = 0;

	/**
	 * The renderer and SnapTask both assume 640x480 frames, so a snapshot needs 640*480*2 =
	 * 614,400 bytes in RGB_565. AUDIO_LEN is the sample count per circular-buffer block and per
	 * AudioTrack write.
	 */
	private static final int VIDEO_W = 640, VIDEO_H = 480, AUDIO_LEN = 512;
	String strACC, strPW, strCamID, strServerURL, strProxyURL, strWebACC, strWebPW, strNetType = "", strIP, strSnapPics;
	int iProxyPort, iLogLevel, iProfile, iCallOutType;
	int mWidth, mHeight, mSnapCnt;

	/**
	 * One char per channel 1 to 4; '0' lets that channel's button switch, any other char blocks
	 * it. A "TxSignal:" command replaces the whole array.
	 */
	char[] chStatus = null;
	/**
	 * isSnap is held while SnapTask copies snapBmp so JPushVideo does not swap in a new frame
	 * mid-copy; isSwitchCH locks all channel buttons from a switch until SwitchLockTask clears it
	 * 3 s later.
	 */
	boolean isSnap, isSwitchCH;
	TimerTask taskSnap, taskSw;
	Timer timerSnap, timerSw;
	boolean snapFlag;
	/**
	 * Holds the frame array last passed to JPushVideo; nothing here copies it.
	 */
	static byte[] snapBmp = null;

	private NtilApplication ntilApp = null;
	private FFMPEG ntilFF = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Views must be looked up before listeners and layout use them; mGLView is assigned only
		// inside renderUI, which is safe for the listeners because they read it at click time,
		// after onCreate has returned.
		setContentView(R.layout.m15viewer);
		findViews();
		initData();
		setListener();
		renderUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing keeps the call alive unless the stop button has already set isKillProc.
		if (isKillProc)
			stopCall();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void findViews() {
		// NavBar
		vf = (ViewFlipper) findViewById(R.id.viewFlipper);
		ll_NavBar = (LinearLayout) findViewById(R.id.viewer_navi);
		ll_SegBar = (LinearLayout) findViewById(R.id.viewer_seg);
		// all linear
		ll_Top = (LinearLayout) findViewById(R.id.viewer_top_linearlayout);
		ll_Mid = (LinearLayout) findViewById(R.id.xml_middle_linearlayout);
		ll_ChBtn = (LinearLayout) findViewById(R.id.xml_ch_btn_linearlayout);
		// frame layout
		fl = (FrameLayout) findViewById(R.id.frameLayout);
		rl_prog = (RelativeLayout) findViewById(R.id.v_progress);

		// image
		imgTopBnr = (ImageView) findViewById(R.id.viewer_topbanner);
		imgBtmBnr = (ImageView) findViewById(R.id.viewer_btmbanner);
		txtEzsee = (TextView) findViewById(R.id.viewer_ez_see);
		txtFps = (TextView) findViewById(R.id.text_fps);
		// text view
		txtCam = (TextView) findViewById(R.id.xml_cam_id);
		txtDvr = (TextView) findViewById(R.id.xml_dvrname);
		txtLog = (TextView) findViewById(R.id.xml_log);
		txtProg1 = (TextView) findViewById(R.id.text_pro1);
		txtProg2 = (TextView) findViewById(R.id.text_pro2);
		// progress
		progBar = (ProgressBar) findViewById(R.id.v_progressBar);

		btnStop = (Button) findViewById(R.id.stop_btn);
		btnInfo = (Button) findViewById(R.id.info_btn);
		btnLog = (Button) findViewById(R.id.log_btn);
		btnFps = (Button) findViewById(R.id.fps_btn);
		btnDone = (Button) findViewById(R.id.done_btn);
		btn1 = (Button) findViewById(R.id.btn_ch1);
		btn2 = (Button) findViewById(R.id.btn_ch2);
		btn3 = (Button) findViewById(R.id.btn_ch3);
		btn4 = (Button) findViewById(R.id.btn_ch4);
		btn5 = (Button) findViewById(R.id.btn_ch5);
		btnSnap = (Button) findViewById(R.id.btn_snap);
		btnSound = (Button) findViewById(R.id.btn_sound);
	}

	private void initData() {
		ntilApp = (NtilApplication) getApplicationContext();
		ntilFF = new FFMPEG();
		prefMgr = new PrefManager(this, this.getResources().getString(R.string.name_sharepreferences));
		mCmd = new PlatformCommand();
		faac = new FAACEncorder();

		// Room for 16 blocks of AUDIO_LEN samples each.
		cirBuf = new AdoCircularBuf(16, AUDIO_LEN);
		// The thread is created here but started only by initAudioTrack, on the first sound-button
		// press.
		adoThread = new Thread(audioRun);
		msgDef = new MessageDef();
		dlgMgmt = new DialogMgmt(M15Viewer.this);
		hdrInfo = new Handler();

		// All four channels start switchable.
		chStatus = new char[] { '0', '0', '0', '0' }; // tx signal

		// new folder
		ezseeFld = new File(Environment.getExternalStorageDirectory(), "EZ-SEE");
		// Only the path is built; saveLog writes only when this file already exists.
		logFile = new File(ezseeFld + "/log.txt");

		// get intent value
		getIntentValue();
		// The address found here is passed to the call below; it is "" when no IPv4 address was
		// found.
		strIP = GetLocalIP();

		// The activity is registered before initialization and call-out, so callbacks that follow
		// the call-out can reach it. The two control values come from the Intent's log level and
		// profile.
		if (ntilApp != null) {
			ntilApp.setSIPServiceInterface(this);
			ntilApp.SIP_CPlatformInitial();
			ntilApp.SIP_CPlatformControl(3, iLogLevel);
			ntilApp.SIP_CPlatformControl(1, iProfile);
			ntilApp.SIP_CPlatformCallOut(strACC, strPW, strCamID, strServerURL, strProxyURL, iProxyPort, strWebACC,
					strWebPW, strIP, iCallOutType);
		}
		ntilFF.setOnFFMPEGListener(this);
		ntilFF.CFFMPEGInitial();

		snapFlag = false;
		// Marks the start of a session in the log with the time and camera id.
		saveLog("********************\r\n" + Func.getTime() + "--" + strCamID);
		// Starts the FPS loop; infoRun reposts itself every second until releaseObject removes it.
		hdrInfo.postDelayed(infoRun, 1000);
	}

	@SuppressWarnings("ConstantConditions")
	public void getIntentValue() {
		Bundle bundle = getIntent().getExtras();
		strACC = bundle.getString("ACC");
		strPW = bundle.getString("PW");
		strCamID = bundle.getString("CamID");
		strServerURL = bundle.getString("ServerURL");
		strProxyURL = bundle.getString("ProxyURL");
		iProxyPort = bundle.getInt("ProxyPort");
		strWebACC = bundle.getString("WebACC");
		strWebPW = bundle.getString("WebPW");
		iLogLevel = bundle.getInt("WriteLogLevel");
		iProfile = bundle.getInt("Profile");
		iCallOutType = bundle.getInt("Intranet");
		strNetType = bundle.getString("NetworkType");
		strSnapPics = bundle.getString("Pics");
	}

	/**
	 * Returns the first non-loopback IPv4 address in enumeration order, or "" when there is none
	 * or the enumeration fails.
	 */
	public String GetLocalIP() {
		try {
			ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : interfaces) {
				ArrayList<InetAddress> addrs = Collections.list(networkInterface.getInetAddresses());
				for (InetAddress address : addrs) {
					if (false == address.isLoopbackAddress()) {
						if (address instanceof Inet4Address) {
							return address.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Sets up 8000 Hz mono 16-bit PCM with the smallest buffer the platform allows. It runs only
	 * once, because the sound button calls it only while adoTrack is null, so the thread is never
	 * started twice. Playback starts before the thread so its first write lands on a playing
	 * track.
	 */
	public void initAudioTrack() {
		int sampleRate = 8000, channels = AudioFormat.CHANNEL_OUT_MONO, coderate = AudioFormat.ENCODING_PCM_16BIT;
		int minSize = AudioTrack.getMinBufferSize(sampleRate, channels, coderate);
		adoTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, coderate, minSize,
				AudioTrack.MODE_STREAM);
		adoTrack.play();
		adoThread.start();
	}

	private void setListener() {

		// Stopping the call goes through the handler, and isKillProc makes the audio loop end; the
		// onPause that follows from finish then calls stopCall, which releases resources and exits
		// the process.
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendMsg(CALL_STOP_EVENT);

				isKillProc = true;
				isSoundOn = false;

				Intent intent = new Intent(M15Viewer.this, MainActivity.class);
				startActivity(intent);
				M15Viewer.this.finish();
			}
		});

		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vf.showNext();
			}
		});

		// A switch needs a playing stream, channel 1 marked '0' in chStatus and no switch in the
		// last 3 s. For example "TxSignal:1000" blocks this button but not btn2.
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mGLView.queryRendererVdoStr()) {
					if (!(chStatus[0] == '0'))
						return;
					if (isSwitchCH)
						return;
					isSwitchCH = true;
					swCh1();
					startTimerSW();
				}
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mGLView.queryRendererVdoStr()) {
					if (!(chStatus[1] == '0'))
						return;
					if (isSwitchCH)
						return;
					isSwitchCH = true;
					swCh2();
					startTimerSW();
				}
			}
		});

		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mGLView.queryRendererVdoStr()) {
					if (!(chStatus[2] == '0'))
						return;
					if (isSwitchCH)
						return;
					isSwitchCH = true;
					swCh3();
					startTimerSW();
				}
			}
		});

		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mGLView.queryRendererVdoStr()) {
					if (!(chStatus[3] == '0'))
						return;
					if (isSwitchCH)
						return;
					isSwitchCH = true;
					swCh4();
					startTimerSW();
				}
			}
		});

		// Channel 5 has no chStatus entry, so only the stream state and the switch lock gate it.
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mGLView.queryRendererVdoStr()) {
					if (isSwitchCH)
						return;
					isSwitchCH = true;
					swCh5();
					startTimerSW();
				}
			}
		});

		btnSnap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The burst count restarts at 0; SnapTask compares it with strSnapPics.
				if (mGLView.queryRendererVdoStr()) {
					// snapFlag is set by SnapTask on its first tick and cleared after the last,
					// so a burst in progress cannot be restarted.
					if (snapFlag)
						return;
					// else photo save -> galleryAddPic()
					mSnapCnt = 0;
					startSnapTask();
				}
			}
		});

		btnSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mGLView.queryRendererVdoStr()) {
					// The track and audio thread are created lazily on the first press.
					if (adoTrack == null)
						initAudioTrack();

					// The background shows the new state. Turning sound off also calls
					// cirBuf.restore before the flag flips, so NTILAudioPush stops writing and
					// audioRun stops reading.
					if (isSoundOn) {
						btnSound.setBackgroundResource(R.drawable.sound_off);
						cirBuf.restore();
					} else
						btnSound.setBackgroundResource(R.drawable.sound_on);
					isSoundOn = !isSoundOn;
				}
			}
		});

		btnLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Log and Fps each toggle their text view between GONE and VISIBLE.
				if (txtLog.getVisibility() == TextView.GONE)
					txtLog.setVisibility(TextView.VISIBLE);
				else
					txtLog.setVisibility(TextView.GONE);
			}
		});

		btnFps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtFps.getVisibility() == TextView.GONE)
					txtFps.setVisibility(TextView.VISIBLE);
				else
					txtFps.setVisibility(TextView.GONE);
			}
		});

		// Info and Done both advance the flipper, which moves between the nav bar and the
		// Log/Fps/Done bar.
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vf.showNext();
			}
		});
	}

	private void renderUI() {

		// get the size of view
		Pair<Integer, Integer> p = Func.getWH(this);
		// Everything in renderUI_port is scaled from these two values.
		mWidth = p.first;
		mHeight = p.second;
		renderUI_port();
	}

	/**
	 * portrait layout
	 */
	public void renderUI_port() {
		int top_pix, btm_pix, navi_pix;
		// scale banner
		top_pix = mWidth * 5 / 32;
		btm_pix = mWidth * 55 / 768;
		navi_pix = mHeight / 14;

		// navi bar setup
		navBarSetup(mWidth, navi_pix);

		bannerSetup(mWidth, top_pix, btm_pix);

		topLinearSetup(mWidth, navi_pix);

		// frame layout
		frameSetup_port(mWidth, mHeight);

		// progress view
		progressSetup();
		// gl surface view
		glsurfaceSetup(mWidth);
		// middle
		midSetup(mWidth, mHeight, top_pix, btm_pix, navi_pix);

		// button set
		btnLinearSetup(mWidth, top_pix); // button height as same as banner
	}

	/**
	 * navbar setup
	 */
	public void navBarSetup(int w, int n) {
		// ViewFlipper
		vf.getLayoutParams().width = w;
		vf.getLayoutParams().height = n;

		// navbar
		ll_NavBar.getLayoutParams().width = w;
		ll_NavBar.getLayoutParams().height = n;

		// w/10 truncates before doubling, so at w = 1080 each button is 216 px wide and the title
		// gets 1080 - 432 = 648 px; the three pieces together fill the width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w / 10 * 2, n);

		// stop&back btn
		btnStop.setText("Stop&Back");
		btnStop.setTextSize(Func.px2dip(this, w / 10 * 2 / 8));
		btnStop.setTextColor(Color.WHITE);
		btnStop.setLayoutParams(lp);

		// info btn
		btnInfo.setText("Info");
		btnInfo.setTextSize(Func.px2dip(this, w / 10 * 2 / 8));
		btnInfo.setTextColor(Color.WHITE);
		btnInfo.setLayoutParams(lp);

		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(w - w / 10 * 4, n);

		// ezsee text
		txtEzsee.setTextSize(Func.px2dip(this, (w - w / 10 * 4) / 12));
		txtEzsee.setGravity(Gravity.CENTER);
		txtEzsee.setLayoutParams(l);

		// ezsee bar
		ll_SegBar.getLayoutParams().width = w;
		ll_SegBar.getLayoutParams().height = n;

		// The three buttons on the second flipper page share the width equally.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(w / 3, n);

		// log btn
		btnLog.setText("Log");
		btnLog.setTextSize(Func.px2dip(this, n / 3));
		btnLog.setTextColor(Color.WHITE);
		btnLog.setLayoutParams(ll);

		// fps btn
		btnFps.setText("Fps");
		btnFps.setTextSize(Func.px2dip(this, n / 3));
		btnFps.setTextColor(Color.WHITE);
		btnFps.setLayoutParams(ll);

		// done btn
		btnDone.setText("Done");
		btnDone.setTextSize(Func.px2dip(this, n / 3));
		btnDone.setTextColor(Color.WHITE);
		btnDone.setLayoutParams(ll);
	}

	/**
	 * banner scale
	 */
	public void bannerSetup(int w, int t, int b) {
		// top
		imgTopBnr.getLayoutParams().width = w;
		imgTopBnr.getLayoutParams().height = t;

		// fps
		txtFps.getLayoutParams().width = w / 6;
		txtFps.getLayoutParams().height = t / 2;
		txtFps.setLayoutParams(txtFps.getLayoutParams());
		txtFps.setTextSize(Func.px2dip(this, txtFps.getLayoutParams().height / 3));
		txtFps.setVisibility(TextView.GONE);

		// bottom
		imgBtmBnr.getLayoutParams().width = w;
		imgBtmBnr.getLayoutParams().height = b;
	}

	/**
	 * top linearlayout scale
	 */
	public void topLinearSetup(int w, int t) {
		ll_Top.getLayoutParams().width = w;
		ll_Top.getLayoutParams().height = t;

		// cam id
		txtCam.getLayoutParams().width = w / 3;
		txtCam.setText(strCamID);
		txtCam.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, w / 22));

		// dvr name
		txtDvr.getLayoutParams().width = w - txtCam.getLayoutParams().width;
		txtDvr.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, w / 22));
	}

	/**
	 * portrait frame layout
	 */
	private void frameSetup_port(int w, int h) {

		fl.getLayoutParams().width = w;
		// A 4:3 height to match the 640x480 stream; at w = 1080 this gives 810.
		fl.getLayoutParams().height = w * 3 / 4;
		fl.setLayoutParams(fl.getLayoutParams());
		// progress bar
		rl_prog.setVisibility(View.VISIBLE);
	}

	/**
	 * progress setup
	 */
	public void progressSetup() {
		// progress bar
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(fl.getLayoutParams().width / 5,
				fl.getLayoutParams().width / 5);
		rl.setMargins(0, fl.getLayoutParams().height / 8, 0, 0); // left, top,
																	// right
																	// bottom
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progBar.setLayoutParams(rl);

		// progress bar text
		// progress 1
		txtProg1.setTextSize(Func.px2dip(this, fl.getLayoutParams().width / 22));

		// progress 2
		txtProg2.setTextSize(Func.px2dip(this, fl.getLayoutParams().width / 18));
	}

	/**
	 * glsurface portrait
	 */
	public void glsurfaceSetup(int w) {
		// surface view
		mGLView = new GLView(this, this);
		// Only the view from the layout is kept and used from here on.
		mGLView = (GLView) findViewById(R.id.surface_view);
		// Tells the renderer the decoded frame size.
		mGLView.setRenderFrame(VIDEO_W, VIDEO_H); // video stream
	}

	/**
	 * middle portrait layout
	 */
	public void midSetup(int w, int h, int t, int b, int n) {
		// middle layout
		ll_Mid.getLayoutParams().width = w;
		// The middle area gets what is left of the height after the status bar, two nav-height
		// rows (flipper and top row), two top-banner heights (banner and button row), the bottom
		// banner and the video frame. At 1080x1920 with a 63 px status bar: 1920 - 63 - 274 - 336
		// - 77 - 810 = 360.
		ll_Mid.getLayoutParams().height = h - Func.getStatusBarH(this) - n * 2 - t * 2 - b - w * 3 / 4;
		// log message view
		txtLog.setTextSize(Func.px2dip(this, ll_Mid.getLayoutParams().height / 9));
		txtLog.setMovementMethod(new ScrollingMovementMethod());
		txtLog.setVisibility(TextView.GONE);
	}

	/**
	 * button linearlayout setup
	 */
	public void btnLinearSetup(int w, int t) {
		ll_ChBtn.getLayoutParams().width = w;
		ll_ChBtn.getLayoutParams().height = t;

		btnSetup(w, t);
	}

	/**
	 * button setup
	 */
	public void btnSetup(int w, int t) {
		// Seven square buttons of w/8 with a w/64 left margin; at w = 1080 that is 7 * (135 + 16)
		// = 1057 px, inside the row width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w / 8, w / 8);
		lp.setMargins(w / 64, 0, 0, 10); // left, top, right bottom
		btn1.setLayoutParams(lp);
		btn2.setLayoutParams(lp);
		btn3.setLayoutParams(lp);
		btn4.setLayoutParams(lp);
		btn5.setLayoutParams(lp);
		btnSnap.setLayoutParams(lp);
		btnSound.setLayoutParams(lp);
	}

	/**
	 * Reached from NTILEvent and from CmdTask's background thread, so the progress overlay is
	 * hidden through mHandler. The renderer is marked disconnected and not streaming, then shows
	 * the disconnect image.
	 */
	public void status_stop() {
		sendMsg(HIDE_PROGRESS_EVENT);
		mGLView.setRendererDisconnect(true);
		mGLView.setRendererVdoStr(false); // block
		mGLView.setRendererBmp(BitmapFactory.decodeResource(getResources(), R.drawable.disconnect));
		mGLView.requestRender();
	}

	/**
	 * Drops references and stops background work: the audio thread is interrupted (its loop ends
	 * on isKillProc), the track is stopped and released, the buffer is destroyed and the FPS loop
	 * is removed from the handler.
	 */
	private void releaseObject() {
		prefMgr = null;
		mCmd = null;
		msgDef = null;
		dlgMgmt = null;
		timerSw = null;
		chStatus = null;
		ezseeFld = null;
		logFile = null;
		ntilFF = null;
		mGLView = null;
		snapBmp = null;
		faac = null;

		if (adoThread != null) {
			adoThread.interrupt();
			adoThread = null;
		}

		if (adoTrack != null) {
			adoTrack.stop();
			adoTrack.release();
			adoTrack = null;
		}
		cirBuf.destroy();
		cirBuf = null;

		if (hdrInfo != null) {
			hdrInfo.removeCallbacks(infoRun);
			hdrInfo = null;
		}

		if (timerSw != null) {
			timerSw.cancel();
			timerSw.purge();
			timerSw = null;
		}
	}

	/**
	 * The process exits right after release, so no later lifecycle callback runs.
	 */
	public void stopCall() {
		releaseObject();
		System.exit(0);
	}

	public void shotSound() {
		// Plays the system shutter sound file; the player releases itself when playback completes.
		MediaPlayer mp = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				m.release();
			}
		});
		mp.start();
	}

	public void galleryAddPic(String imgName) {
		// Asks the media scanner to index the file so it appears in gallery apps.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(imgName);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	public boolean savePhoto(Bitmap bmp) {
		boolean saved = false;
		if (bmp != null) {
			// Names have one-second resolution, so a second save within the same second gets the
			// same name and replaces the first file.
			CharSequence s = DateFormat.format("yyyyMMddkkmmss", new Date().getTime());
			File imgName = new File(ezseeFld, s.toString() + ".jpg");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imgName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				// Broadcast to System Media Application
				galleryAddPic(imgName.toString());

				// On success the bitmap is recycled here; on failure the stream is closed, false
				// is returned and the bitmap is left as it was.
				bmp.recycle();
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
				if (out != null)
					try {
						out.close();
					} catch (IOException ignored) {
					}
			}
		}
		return saved;
	}

	/**
	 * Each switch sends the channel digit as a command string and updates the buttons at once,
	 * without waiting for a "channel command:" reply.
	 */
	private void swCh1() {
		if (ntilApp != null)
			ntilApp.SIP_CCommandPutIn("1");
		setBG1();
	}

	private void swCh2() {
		if (ntilApp != null)
			ntilApp.SIP_CCommandPutIn("2");
		setBG2();
	}

	private void swCh3() {
		if (ntilApp != null)
			ntilApp.SIP_CCommandPutIn("3");
		setBG3();
	}

	private void swCh4() {
		if (ntilApp != null)
			ntilApp.SIP_CCommandPutIn("4");
		setBG4();
	}

	private void swCh5() {
		if (ntilApp != null)
			ntilApp.SIP_CCommandPutIn("5");
		setBG5();
	}

	private void setBG1() {
		btn1.setBackgroundResource(R.drawable.on1);
		btn2.setBackgroundResource(R.drawable.off2);
		btn3.setBackgroundResource(R.drawable.off3);
		btn4.setBackgroundResource(R.drawable.off4);
		btn5.setBackgroundResource(R.drawable.off5);
	}

	private void setBG2() {
		btn2.setBackgroundResource(R.drawable.on2);
		btn1.setBackgroundResource(R.drawable.off1);
		btn3.setBackgroundResource(R.drawable.off3);
		btn4.setBackgroundResource(R.drawable.off4);
		btn5.setBackgroundResource(R.drawable.off5);
	}

	private void setBG3() {
		btn3.setBackgroundResource(R.drawable.on3);
		btn1.setBackgroundResource(R.drawable.off1);
		btn2.setBackgroundResource(R.drawable.off2);
		btn4.setBackgroundResource(R.drawable.off4);
		btn5.setBackgroundResource(R.drawable.off5);
	}

	private void setBG4() {
		btn4.setBackgroundResource(R.drawable.on4);
		btn1.setBackgroundResource(R.drawable.off1);
		btn2.setBackgroundResource(R.drawable.off2);
		btn3.setBackgroundResource(R.drawable.off3);
		btn5.setBackgroundResource(R.drawable.off5);
	}

	private void setBG5() {
		btn5.setBackgroundResource(R.drawable.on5);
		btn1.setBackgroundResource(R.drawable.off1);
		btn2.setBackgroundResource(R.drawable.off2);
		btn3.setBackgroundResource(R.drawable.off3);
		btn4.setBackgroundResource(R.drawable.off4);
	}

	/**
	 * Called with a channel number parsed from a command; values outside 1 to 5 leave the buttons
	 * unchanged.
	 */
	public void changeChBtns(int ch) {
		switch (ch) {
		case 1:
			setBG1();
			break;
		case 2:
			setBG2();
			break;
		case 3:
			setBG3();
			break;
		case 4:
			setBG4();
			break;
		case 5:
			setBG5();
			break;
		default:
			break;
		}
	}

	boolean doubleBackToExitPressedOnce = false;

	@Override
	public void onBackPressed() {
		// The second press within 2 s ends the call and exits the process through stopCall.
		if (doubleBackToExitPressedOnce) {
			if (ntilApp != null) {
				ntilApp.setSIPServiceInterface(null);
				ntilApp.SIP_CPlatformCallStop();
			}
			stopCall();

			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			this.finish();
			super.onBackPressed();
			return;
		}

		// The first press arms the flag and shows a hint; a handler clears the flag after 2000 ms.
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, this.getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	public void NTILVideoPush(int RTPType, byte[] Data, int DataLen) {
		// Each packet goes to the decoder with its RTP type; the other arguments are fixed.
		ntilFF.CFFMPEGVideoDecoder(Data, DataLen, RTPType, 2, 0, 0);
	}

	@Override
	public void NTILAudioPush(int RTPType, short[] Data, int DataLen) {
		// While sound is off, samples are dropped instead of buffered.
		if (isSoundOn)
			cirBuf.write(Data);
	}

	@Override
	public void NTILEvent(int Event, int Var0) {
		// Once releaseObject has cleared msgDef, events are ignored. Each listed code logs its
		// message text; the codes that also call status_stop switch the view to the disconnect
		// image, and 65504 also records Var0 as the transmission mode and logs it with the
		// message.
		if (msgDef != null) {
			switch (Event) {
			case 65503:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				break;
			case 65504: // transmission mode
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				msgDef.SetTMODE(Var0);
				startLogTask(msgDef.NOW_MESSAGE + ": " + msgDef.GetTMODE());
				break;
			case 65517:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				break;
			case 65518:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65520:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65521:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65523:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65524:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65535:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65537:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65552:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				break;
			case 65554:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65555:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				break;
			case 65556:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			case 65557:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				break;
			case 65701:
				msgDef.NOW_MESSAGE = msgDef.GetMessage(Event);
				startLogTask(msgDef.NOW_MESSAGE);
				status_stop();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the frames counted in the last second and resets the count; 25 frames shows "FPS: 25"
	 * and 7 shows "FPS: 07".
	 */
	private Runnable infoRun = new Runnable() {
		@Override
		public void run() {
			txtFps.setText("FPS: " + String.format(Locale.US, "%02d", fpsCount));
			fpsCount = 0;
			hdrInfo.postDelayed(this, 1000);
		}
	};
	/**
	 * Runs at urgent-audio priority until isKillProc is set. Each block read holds AUDIO_LEN
	 * samples, which are pre-emphasized and written whole; when the buffer is empty the thread
	 * waits 500 ms before checking again.
	 */
	private Runnable audioRun = new Runnable() {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			while (!isKillProc) {
				if (isSoundOn) {
					if (!cirBuf.isEmpty()) {
						short samples[] = cirBuf.read();
						adoTrack.write(faac.preEmphize(samples, AUDIO_LEN), 0, AUDIO_LEN);
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
	/**
	 * Milliseconds between shots in a burst.
	 */
	static private final int SNAP_INTERVAL = 1000;

	/**
	 * Runs on the timer thread. Ticks 0 to n-1, where n is strSnapPics, each save one frame; the
	 * next tick clears snapFlag and posts SNAP_DONE_EVENT so the timer is cancelled on the
	 * handler's thread. With "3", shots are taken at 0, 1 and 2 s and the burst ends at 3 s.
	 */
	private class SnapTask extends TimerTask {
		@Override
		public void run() {
			if (mSnapCnt < Integer.valueOf(strSnapPics)) {
				snapFlag = true;
				isSnap = true;
				// The latest frame is read as 640x480 RGB_565, so snapBmp must hold at least
				// 614,400 bytes; isSnap keeps JPushVideo from replacing it during the copy.
				Bitmap bmp = Bitmap.createBitmap(VIDEO_W, VIDEO_H, Bitmap.Config.RGB_565);
				ByteBuffer buffer = ByteBuffer.wrap(snapBmp);
				bmp.copyPixelsFromBuffer(buffer);
				isSnap = false;

				// The shutter sound plays only after the photo was saved.
				if (savePhoto(bmp)) {
					shotSound();
					bmp.recycle();
				}
				mSnapCnt++;
			} else {
				snapFlag = false;
				sendMsg(SNAP_DONE_EVENT);
			}
		}
	}

	/**
	 * Fires once, 3 s after a switch, and unlocks the channel buttons.
	 */
	private class SwitchLockTask extends TimerTask {
		@Override
		public void run() {
			isSwitchCH = false;
			stopTimerSW();
		}
	}

	@Override
	public int JPushVideo(byte[] buf, int len, int width, int height, int requestInitial) {
		// Counted for infoRun's once-a-second readout.
		fpsCount++;
		// The first frame switches the renderer to streaming, hides the progress overlay and
		// forces renderer setup if it has not run.
		if (!isVdoStr) {
			isVdoStr = true;
			mGLView.setRendererVdoStr(true); // true=normal
			sendMsg(HIDE_PROGRESS_EVENT);
			if (!mGLView.rendererInited()) {
				mGLView.setRendererMustInit(true); // force renderer loading
													// surface
			}
		}
		mGLView.renderImg(buf); // render image
		mGLView.requestRender(); // OpenGL update

		// Keeps the newest frame for snapshots except while SnapTask is copying.
		if (!isSnap) {
			// store snapshot
			snapBmp = buf;
		}
		return 0;
	}

	@Override
	public int JPushFFMPEGVideo(byte[] buf, int len, int frame_type, int payload_type, int timestamp, int frame_id) {
		return 0;
	}

	@Override
	public void onFFMPEGVideo(int id, byte[] Data, int DataLen) {
	}

	@Override
	public void onFFMPEGAudio(byte[] Data, int DataLen) {
	}

	@Override
	public void singleTap() {
	}

	@Override
	public void doubleTap() {
	}

	@Override
	public void zoomStart() {
	}

	@Override
	public void zoomStop() {
	}

	@Override
	public void setZoomProgress(float zoom) {
	}

	@Override
	public void zeroingTimer() {
	}

	@Override
	public void NTILCommandPush(byte[] Data, int DataLen) {
		// Commands are dropped once stopping has begun; the bytes are decoded with the platform
		// default charset.
		if (Data.length != 0 && !isKillProc) {
			startCmdTask(new String(Data));
		}
	}

	public void sendMsg(int what) {
		try {
			Message msg = new Message();
			msg.what = what;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during activity construction, so its messages run on that thread, where the UI may
	 * be changed.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_PROGRESS_EVENT:
				rl_prog.setVisibility(View.GONE); // hide progress
				break;
			case CALL_STOP_EVENT:
				if (ntilApp != null) {
					ntilApp.setSIPServiceInterface(null);
					ntilApp.SIP_CPlatformCallStop();
				}
				break;
			case SNAP_DONE_EVENT:
				stopSnapTask();
				ShowToast.show(M15Viewer.this, getResources().getString(R.string.toast_snap));
				break;
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * Strings that match an entry of msgDef.endStatus get a time prefix; all others pass through
	 * unchanged.
	 */
	public String parseMsg(String str) {
		for (int i = 0; i < msgDef.endStatus.length; i++) {
			if (str.equals(msgDef.endStatus[i])) {
				return Func.getTime() + "--" + str;
			}
		}
		return str;
	}

	public void saveLog(String str) {
		BufferedWriter buf = null;
		try {
			// Empty strings and "Predicting Transmission Mode" are skipped, and nothing is written
			// unless log.txt already exists. Each line is appended, then the file is handed to the
			// media scanner.
			if (!(str.length() == 0) && !(str.equals("Predicting Transmission Mode")) && logFile.exists()) {
				buf = new BufferedWriter(new FileWriter(logFile, true));
				buf.append(parseMsg(str) + "\n");
				buf.flush();
				buf.close();
				// Broadcast to System Media Application
				if (logFile != null)
					galleryAddPic(logFile.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (buf != null)
				try {
					buf.close();
				} catch (IOException ignored) {
				}
		}
	}

	private void startCmdTask(String command) {
		// Each command gets its own CmdTask. AsyncTask runs them one at a time and in order, so a
		// command that comes in while another runs waits for it.
		cmdTask = new CmdTask();
		cmdTask.execute(command);
	}

	private void startLogTask(String log) {
		// Each event gets its own LogTask, run one at a time and in order like CmdTask, so every
		// event reaches the file and txtLog.
		logTask = new LogTask();
		logTask.execute(log);
	}

	private void startSnapTask() {
		// Only one burst timer exists at a time; a second start while one runs does nothing.
		if (timerSnap == null) {
			timerSnap = new Timer(true);
			taskSnap = new SnapTask();
			// The first tick runs at once, then one every SNAP_INTERVAL.
			timerSnap.schedule(taskSnap, 0, SNAP_INTERVAL);
		}
	}

	private void stopSnapTask() {
		if (timerSnap != null) {
			timerSnap.cancel();
			timerSnap = null;
			taskSnap = null;
		}
	}

	private void startTimerSW() {
		// One lock timer at a time, firing once after 3000 ms.
		if (timerSw == null) {
			timerSw = new Timer(true);
			taskSw = new SwitchLockTask();
			timerSw.schedule(taskSw, 3000);
		}
	}

	private void stopTimerSW() {
		if (timerSw != null) {
			timerSw.cancel();
			timerSw.purge();
			timerSw = null;
			taskSw = null;
		}
	}

	/**
	 * Parsing runs in the background and UI changes in onPostExecute; the cmd field carries the
	 * matched string between them. Results: 1 for a channel command, 2 for a DVR name, 0 for
	 * anything else.
	 */
	class CmdTask extends AsyncTask<String, Void, Integer> {
		String cmd;

		@Override
		protected Integer doInBackground(String... params) {
			int result = 0;

			if (params[0] == null)
				return result;
			if (params[0].contains("channel command:")) {
				cmd = params[0];
				result = 1;
			} else if (params[0].contains("dvr name:")) {
				cmd = params[0];
				result = 2;
				if (!isDvrSaved) {
					isDvrSaved = true;
					// The text after the prefix is stored under the camera id, only on the first
					// DVR name of this activity.
					prefMgr.SaveDvrName(strCamID, cmd.substring("dvr name:".length(), cmd.length()));
				}
			} else if (params[0].contains("TxSignal:")) { // "TxSignal:****"
				// Exactly four status chars must follow the prefix: "TxSignal:0010" yields
				// {'0','0','1','0'} and blocks btn3, while "TxSignal:001" is ignored.
				if (!(params[0].length() == "TxSignal:".length() + 4))
					return result;
				cmd = params[0]; // "TxSignal:???*"
				chStatus = cmd.substring("TxSignal:".length(), cmd.length()).toCharArray();
				chStatus = cmd.substring("TxSignal:".length(), cmd.length()).toCharArray();
			} else if (params[0].contains("app close")) {
				// Runs status_stop from this background thread; it uses mHandler for the overlay.
				status_stop();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) { // result => doIn
			switch (result) {
			case 0:
				break;
			case 1: // "channel command:0?"
				// Only the single char after the 16-char prefix is read: "channel command:3"
				// selects channel 3, while "channel command:03" reads '0', so changeChBtns changes
				// nothing. A letter gives a value of 10 or more, which is also ignored.
				if (cmd.length() > "channel command:".length() && Character.isLetterOrDigit(cmd.charAt("channel command:".length()))) {
					changeChBtns(Character.getNumericValue(cmd.charAt("channel command:".length())));
				}
				break;
			case 2:
				// Shows the text after the prefix as the DVR name.
				if (cmd.length() > "dvr name:".length())
					txtDvr.setText(cmd.substring("dvr name:".length(), cmd.length()));
				break;
			default:
				break;
			}
			cmdTask = null;
			super.onPostExecute(result);
		}
	}

	/**
	 * Writes each event to the log file in the background, then appends it to txtLog on the UI
	 * thread.
	 */
	class LogTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// A null event is still shown, as the text "null".
			String text = "null";
			if (params[0] != null) {
				saveLog(params[0]);
				text = params[0];
			}
			return text;
		}

		@Override
		protected void onPostExecute(String result) { // result => doIn
			// The first entry in an empty log view gets a time line above it.
			if (txtLog.getText().toString().length() > 0)
				txtLog.setText(txtLog.getText().toString() + "\n" + result);
			else
				txtLog.setText(Func.getTime() + "\n" + result);

			// This message also opens an alert dialog.
			if (result.equals("SIP_OPTIONS_AAA_FAIL"))
				dlgMgmt.showAlertDialog(getResources().getString(R.string.aaa_fail), null);

			logTask = null;
			super.onPostExecute(result);
		}
	}
}
