/*
 * Shows one camera's live stream full screen: it calls the camera out through the application
 * object, renders decoded video on a GL view, plays incoming audio, and offers MP4 recording,
 * snapshot bursts, zoom, reverse, siren and emergency-call controls. Connection events arrive
 * through the C2C listener and reach the UI as Messages on one handler, which also receives
 * WiFiTool status codes. When isP2P is false, video frames pass through a circular buffer that a
 * paced thread drains into the decoder; otherwise they go straight to the decoder. Retries run
 * through a single ConnectTask that sleeps and then calls out again. Teardown happens in onStop,
 * and only after isExit has been set.
 */
package com.cynonix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.Talitor_Command;
import com.dialog.CustomDialog;
import com.dialog.DialogMgmt;
import com.sellalin.AdoCircularBuf;
import com.sellalin.FAACEncorder;
import com.interface_helper.ReverseHelper;
import com.interface_helper.ScreenEventHelper;
import com.norvevia.c2c.BaseAudioFrame;
import com.norvevia.c2c.BaseVideoFrame;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.C2CSubEvent;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.RTPChannel;
import com.norvevia.c2c.StringCommand;
import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoInfo;
import com.mp4v2.MP4v2;
import com.alronex.GLViewHD;
import com.lanvinix.Authentication;
import com.lanvinix.ParameterParser;
import com.lanvinix.ShowToast;
import com.talsalio.Speex;
import com.zennora.ConnectionReceiver;
import com.zennora.ConnectivityReceiver;
import com.zennora.Ping;
import com.zennora.ScanResultReceiver;
import com.zennora.WiFiScanHelper;
import com.zennora.WiFiSetup;
import com.zennora.WiFiStatus;
import com.zennora.WiFiTool;

import ez.see.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ntil.application.NtilApplication;
import ntil.hikari.Func;
import ntil.hikari.MainActivity;
import ntil.hikari.PrefManager;

/**
 * Implements the Wi-Fi scan callback (wifiScanCallback), the GL view's touch and zoom events
 * (singleTap, setZoomProgress and the rest) and reverse, so the GL view and the scan receiver can
 * call back into the activity.
 */
public class HDViewer extends Activity implements WiFiScanHelper, ScreenEventHelper, ReverseHelper {

	/** disconnect reasons **/
	static final String AUTH_F = "Unauthorized";
	/**
	 * Disconnect reason codes travel in Message.arg1 to showDisconnect; 0 is used for generic
	 * failures, which set an empty text and leave the reconnect view as it was.
	 */
	private static final int AUTH_FA = 1;
	private static final int CAM_BZ = 2;
	private static final int CAM_OFF = 3;

	/** time of second **/
	private static final int SECOND = 1000;

	/** send audio buffer length **/
	private static final int AUDIO_LEN = 160;

	/** playback sample rate **/
	private static final int SAMPLE_RATE = 8000;

	/** resample rate **/
	private static final int RESAMPLE_RATE = 11025;

	/** MP4 sample rate **/
	private static final int MP4_SR = 44100;

	/** H.264 IDR frame **/
	private static final int FRAME_TYPE_IDR = 2;

	/** event of received camera parameters **/
	private static final int GET_PARAMS = 66;

	/** calculate bandwidth **/
	static final double MBPS = 7.62939e-06;

	/** interface of HD video size **/
	interface HD {
		/**
		 * Compared with ParameterParser.getResolution() in paramsParser to set isHD.
		 */
		int code = 3;

		/**
		 * The width is also checked in onVideoDecoded: any decoded width other than 1280 clears
		 * isHD, and the pair sizes the MP4 when recording in HD.
		 */
		int width = 1280;
		int height = 720;
	}

	/** interface of D1 video size **/
	interface D1 {
		/**
		 * Not compared anywhere here; only the D1 width and height are used, as the MP4 size when
		 * isHD is false.
		 */
		int code = 2;

		int width = 720;
		int height = 480;
	}

	/** interface of events **/
	interface Events {
		/**
		 * These values are Message.what codes that share one switch with the WiFiStatus codes and
		 * GET_PARAMS, so a new value must differ from every other case label there.
		 */
		int Set_GLView_Event = 0x00;
		int Get_WiFiScan_Event = 0x01;
		int Hide_Progress_Bar_Event = 0x02;
		int Hide_Control_Bar_Event = 0x03;
		int Snap_Done_Event = 0x04;
		int Show_Wifi_Event = 0x05;
		int Rec_Done_Event = 0x06;
		int Show_Progress_Event = 0x07;
		/**
		 * Carries the disconnect reason code in arg1 and the text in obj, posted through
		 * postDisconnect.
		 */
		int Show_Disconnect_Event = 0x08;
		int Show_Siren_Button = 0x09;
		int Show_Auth_Dialog = 0x0a;
	}

	/** last decoded frame **/
	static byte[] snapBmp = null;

	/** vdo buffer **/
	VdoCircularBuf vBuf;

	/** audio buffer **/
	AdoCircularBuf aBuf;

	/** reverse helper of the GL view **/
	ReverseHelper revHelper;

	/** Activity Context **/
	Context mContext = this;

	final String TAG = "HDViewer";

	/** camera Wi-Fi settings **/
	String CAM_SSID_PW = "888888888";
	/**
	 * Passed with CAM_SSID_PW to connectToWifi whenever the phone joins the camera's own access
	 * point named by sCamSsid.
	 */
	String CAM_MODE = "WPAPSK";
	String CAM_ENC = "AES";

	/** threads and audio **/
	Thread adoThread;
	/**
	 * Created lazily by initAudioTrack on the first audio frame; the mute button pauses it, and
	 * releaseObject stops and releases it.
	 */
	public AudioTrack adoTrack;
	Thread getAllThread;
	Thread pingThread;
	Thread vdoThread;

	/** UI **/
	ImageButton btnCall;
	Button btnExit;
	ImageButton btnInfo;
	ImageButton btnRec;
	ImageButton btnRev;
	ImageButton btnSiren;
	ImageButton btnSnap;
	ImageButton btnSound;
	ImageView imgMode;
	ImageView imgPower;
	GLViewHD mGLView;
	ProgressDialog proDlg;
	ProgressBar progressBar;
	AnimationDrawable recAnimation;
	RelativeLayout rl_control;
	RelativeLayout rl_disc;
	RelativeLayout rl_nav;
	RelativeLayout rl_progress;
	RelativeLayout rl_re;
	TextView txtDisc;
	TextView txtProg1;
	TextView txtProg2;
	TextView txtRe;
	TextView txtStatus;
	TextView txtTitle;
	TextView txtZoom;
	RelativeLayout zoomView;
	ProgressBar zoombar;

	/** receivers and tasks **/
	ConnectionReceiver connRecver;
	ScanResultReceiver scanRecver;
	ConnectivityReceiver wifiRec;
	ConnectTask connectTask;
	LogTask logTask;
	Timer sirenTimer;
	TaskTimerHolder unusedHolder;
	TimerTask taskHide;
	TimerTask taskSnap;
	Timer timerHide;
	Timer timerSnap;

	/** helpers **/
	DialogMgmt dlgMgmt;
	FAACEncorder faac;
	Handler hdrStatus;
	MP4v2 mp4;
	PrefManager prefMgr;
	/**
	 * Holds the decoded frame size; snapshot and thumbnail code builds bitmaps of exactly this
	 * size from snapBmp.
	 */
	Resolution resolution;
	Speex speex;
	VdoInfo vdoInfo;
	WiFiTool mWFT;
	/**
	 * Set at the start of initData; sendTalitorCmd and stopCall test it for null before use.
	 */
	NtilApplication ntilApp = null;
	CallOutInfo mInfo;
	File logFile;

	/** state **/
	String ezseeFld;
	String isQR;
	String sCamSsid;
	String sEmergCall;
	String sSnapNum;
	String sSsid;
	boolean isCamExist;
	boolean isConn2Cam;
	boolean isDisconnected;
	boolean isExit;
	boolean isFstI;
	boolean isHide;
	boolean isMute;
	boolean isRecording;
	boolean isSnap;
	/**
	 * Seconds since the last user interaction; every control resets it to 0 and CountTask hides
	 * the bars once it reaches 15.
	 */
	int mCounter;
	int mHeight;
	int mMarginTop;
	/**
	 * Per-second received video volume: each frame adds its byte length times MBPS and statusRun
	 * shows and resets the sum every second; 100000 bytes in one second show as about 0.76.
	 */
	float mRecvVdoBits;
	int mSnapCnt;
	int mWidth;
	/**
	 * Incremented once per decoded frame under the activity lock and read and reset by statusRun
	 * under the same lock.
	 */
	int fpsCount = 0;
	String current_log = "";
	String log_buffer = "";
	boolean isFstP2P = false;
	boolean isHD = true;
	boolean isP2P = false;
	boolean isVdoStart = false;
	boolean isSirenOn = false;
	boolean isSirenOpened = false;
	int systemVer = 0;
	int authTryCount = 0;
	String sPower = "";
	String sRemainTime = "";
	String sBitRate = "";
	String sCamName = "";
	String sMainFw = "";
	boolean snapFlag = false;
	boolean isReversed = false;
	boolean isStopAudio = false;
	/**
	 * Counts frames queued into vBuf in the last second; statusRun uses it to pace the buffered
	 * playback thread.
	 */
	int recvCount = 0;
	int recFPS = 15;
	/**
	 * Sleep between buffered frames in ms; with the default recFPS of 15 it starts at 66 ms.
	 */
	long duration = SECOND / recFPS;

	/** decoder state per line **/
	int[] vStState = new int[4];
	/**
	 * Per-line decoder state: OPEN means the next video frame creates the decoder, DECODE means
	 * frames are pushed to it, CLOSE follows a terminated call. The array starts at 0, so every
	 * line begins in OPEN.
	 */
	final int CODEC_OPEN_STATE = 0;
	final int CODEC_DECODE_STATE = 1;
	final int CODEC_CLOSE_STATE = 2;

	/** UI event handler **/
	private Handler handler = new Handler(new Handler.Callback() {
		// Runs every UI change for the activity; the listener, timers and worker threads only post
		// Messages here through sendMsg2UI.
		@Override
		public boolean handleMessage(Message msg) {
			if (msg == null) return false;

			switch (msg.what) {
				case Events.Set_GLView_Event:
					// In D1 mode the GL view becomes 4:3 at full screen height, e.g. a height of
					// 1080 gives 1440 by 1080.
					if (!isHD) mGLView.setSize(mHeight * 4 / 3, mHeight);
					break;
				case Events.Get_WiFiScan_Event:
					// Reached after a scan showed the camera's access point; CONN_IPCAM0 is stored
					// so the later CONNECT_IPCAM0_DONE or CONNECT_TIMEOUT message can be matched
					// to this attempt.
					if (isCamExist) {
						isConn2Cam = true;
						showProgress(Func.getString(HDViewer.this, R.string.cnct_cam) + sCamSsid);
						mWFT.mConfigState = WiFiTool.ConfigState.CONN_IPCAM0;
						mWFT.connectToWifi(sCamSsid, CAM_SSID_PW, CAM_MODE, CAM_ENC);
					}
					break;
				case Events.Hide_Progress_Bar_Event:
					rl_progress.setVisibility(View.GONE);
					break;
				case Events.Hide_Control_Bar_Event:
					hideControlBar();
					adjustInfo();
					break;
				case Events.Snap_Done_Event:
					ShowToast.show(HDViewer.this, getResources().getString(R.string.toast_snap));
					stopSnapTask();
					break;
				case Events.Show_Wifi_Event:
					if (!isExit) showWiFiDialog(getResources().getString(R.string.set_wifi));
					break;
				case Events.Show_Progress_Event:
					hideDisconnect();
					// obj carries the status text set by the C2C listener.
					txtProg1.setText(msg.obj.toString());
					break;
				case Events.Show_Disconnect_Event:
					showDisconnect(msg.arg1);
					break;
				case Events.Show_Siren_Button:
					btnSiren.setVisibility(View.VISIBLE);
					sendTalitorCmd(Talitor_Command.CMD_GET_SIREN);
					break;
				case Events.Show_Auth_Dialog:
					if (!isExit) showAuthDialog();
					break;
				// messages from WiFiTool
				case WiFiStatus.CONNECT_IPCAM0_DONE:
					// The phone is now on the camera's access point, so the call out starts after
					// 500 ms.
					mWFT.mConfigState = WiFiTool.ConfigState.WAIT_INPUT;
					dismissProgress();
					startCntTask(500);
					break;
				case WiFiStatus.CONNECT_TIMEOUT:
					dismissProgress();
					// A timeout while joining the camera offers a retry dialog; a timeout during
					// router verification shows an alert instead; any other state only dismisses
					// the progress dialog.
					if (mWFT.mConfigState == WiFiTool.ConfigState.CONN_IPCAM0
							|| mWFT.mConfigState == WiFiTool.ConfigState.CONN_IPCAM) {
						showReconnectDialog(Func.getString(HDViewer.this, R.string.cnct_cam_failed));
					}
					else if (mWFT.mConfigState == WiFiTool.ConfigState.INPUT_VERIFY) {
						showAlert("Fail! \n Please check your router SSID/PW and re-connect again.");
					}
					break;
				case WiFiStatus.CONNECT_ROUTER2_DONE:
					if (mWFT.getCurrentSsid().equals(sSsid)) mWFT.mConfigState = WiFiTool.ConfigState.CONFIG_DONE;
					break;
				case GET_PARAMS:
					// Appends the camera name only while the title is exactly eight characters
					// long; once appended the title is longer, so the repeated GET_PARAMS messages
					// from the 60 s poll do not append it again.
					if (sCamName.length() != 0 && txtTitle.getText().toString().length() == 8) {
						txtTitle.setText(txtTitle.getText().toString() + "  " + sCamName);
						prefMgr.SaveDvrName(mInfo.CAM, sCamName);
					}
					break;
				default:
					break;
			}

			// Every message, including unknown codes, is reported as handled.
			return true;
		}
	});

	/** C2C listener **/
	private C2CListener c2CListener = new C2CListener() {
		// Events are ignored once isExit is set; every UI effect is posted through sendMsg2UI
		// rather than done here.
		@Override
		protected void receiveMessage(C2CEvent event) {
			if (isExit) return;

			int line = event.getLine();
			switch (event) {
				case C2C_OUTGOING_STATE: {
					String s = Func.getString(HDViewer.this, R.string.connecting);
					sendMsg2UI(Events.Show_Progress_Event, s, 0);

					// A new outgoing call reopens the decoder for a line whose previous call
					// closed it.
					if (vStState[line] == CODEC_CLOSE_STATE) vStState[line] = CODEC_OPEN_STATE;

					break;
				}
				case C2C_RELAY_MODE:
				case C2C_P2P_MODE: {
					String ss = Func.getString(HDViewer.this, R.string.connected);
					isDisconnected = false;
					sendMsg2UI(Events.Show_Progress_Event, ss, 0);

					// The connection mode info is logged with a time; startLogTask writes
					// log_buffer and its LogTask clears the buffer when done, and only one LogTask
					// runs at a time.
					current_log = event.getInfo() + "-" + Func.getTime();
					log_buffer += current_log;
					startLogTask(log_buffer);

					break;
				}
				case C2C_OUTGOING_ERROR: {

					// try to connect three times, otherwise
					// show unauthorized dialog
					if (event.getSubEvent() == C2CSubEvent.C2C_UNAUTHORIZED) {

						// try three times for connection
						if (authTryCount <= 2) {
							current_log = event.getSubEvent() + ":Unauthorized"+"-" + Func.getTime();

							authTryCount++;
							startCntTask(SECOND * 3);
						}
						// show alert dialog
						else {
							postDisconnect(AUTH_F, HDViewer.AUTH_FA);
							current_log = event.getSubEvent() + ":Unauthorized"+"-" + Func.getTime();
						}
					} else {
						// Any other outgoing error shows a generic disconnect and retries after 5
						// s; startCntTask does nothing if a ConnectTask is already waiting.
						postDisconnect("Connection Failed", 0);

						current_log = event.toString()+"-" + Func.getTime();
						startCntTask(SECOND * 5);
					}
					break;
				}
				case C2C_NOANSWER: {
					// Setting isDisconnected stops a following C2C_CALL_TERMINATED from posting a
					// second disconnect and retry; only the relay or P2P connected event clears
					// it.
					isDisconnected = true;
					postDisconnect("Camera No Response", 0);

					current_log = event.toString()+"-" + Func.getTime();
					startCntTask(SECOND * 5);
					break;
				}
				case C2C_CALL_TERMINATED: {
					if (!isDisconnected) {
						postDisconnect("Disconnected", 0);

						current_log = event.toString()+"-" + Func.getTime();
						startCntTask(SECOND * 5);
					}

					// Marks the decoder closed so the next C2C_OUTGOING_STATE on this line reopens
					// it.
					if (vStState[line] == CODEC_DECODE_STATE) vStState[line] = CODEC_CLOSE_STATE;
					break;
				}
				case C2C_RECV_404: {
					isDisconnected = true;
					// An offline camera gets no automatic retry, unlike busy (10 s) and packet
					// loss (5 s).
					postDisconnect("Camera Offline", CAM_OFF);

					current_log = event.toString()+"-" + Func.getTime();
					break;
				}
				case C2C_RECV_BUSY: {
					isDisconnected = true;
					postDisconnect("Camera Busy", CAM_BZ);

					current_log = event.toString()+"-" + Func.getTime();
					startCntTask(SECOND * 10);
					break;
				}
				case C2C_PACKET_LOSS: {
					isDisconnected = true;
					postDisconnect("Packet Loss", 0);

					current_log = event.toString()+"-" + Func.getTime();
					startCntTask(SECOND * 5);
					break;
				}
				default:
					break;
			}
		}

		@Override
		protected void receiveVideo(MediaFrame frame) {
			// Every frame adds to the bitrate sum. In DECODE state the frame goes to vBuf when
			// isP2P is false, or straight to the decoder and recorder otherwise. In OPEN state the
			// frame only creates the decoder and is not itself decoded.
			BaseVideoFrame v = (BaseVideoFrame) frame;

			byte[] buf = v.getData();
			int len = v.getLength();
			int pt = v.getPayloadType().getCode();
			int ft = v.getFrameType();
			int ts = v.getTimestamp();
			int id = v.getFrameId();
			int fps = v.getFPS();
			int line = v.getLine();
			mRecvVdoBits += len * MBPS;

			// vdoInfo becomes null in releaseObject, so the copy is skipped once teardown has
			// started.
			if (vdoInfo != null) vdoInfo.setVdoInfo(line, buf, len, ft, pt, ts, id, fps);

			if (vStState[line] == CODEC_DECODE_STATE) {
				if (!isP2P) {
					// vBuf is drained by vdoRun, which only runs when isP2P is false.
					vBuf.write(vdoInfo);
					recvCount++;
				} else {

					VideoInfo info = new VideoInfo();
					info.nFrameRate = fps;
					info.nFrameSeq = id;
					info.nFrameType = ft;
					info.nPayloadType = pt;
					info.uTimeStamp = ts;

					ntilApp.pushVideoDecodeData(line, buf, len, info);

					// In P2P mode recording is fed here; otherwise vdoRun feeds it as it drains
					// vBuf.
					if (isRecording) recPushVideo(buf, ft, len);
				}
			} else if (vStState[line] == CODEC_OPEN_STATE) {
				ntilApp.createVideoDecode(line, pt, 5, 0, 0);
				vStState[line] = CODEC_DECODE_STATE;
			}
		}

		@Override
		protected void receiveAudio(MediaFrame frame) {
			// The first audio frame creates the AAC encoder at MP4_SR mono and starts the
			// AudioTrack, its buffer and its playback thread; every frame is then turned into
			// shorts and queued in aBuf for adoRun.
			BaseAudioFrame a = (BaseAudioFrame) frame;

			if(faac == null) {
				faac = new FAACEncorder();
				faac.init(MP4_SR, 1);
				initAudioTrack();
			}

			aBuf.write(faac.pcmByteToShort(a.getData()));
		}

		@Override
		protected void receiveCommand(C2CChannel channel, C2CCommand command) {

			// Only string commands from the RTP channel are handled. A reply needs text after its
			// first colon, since split drops a trailing empty part: "X:" gives one part and is
			// ignored.
			if(channel instanceof RTPChannel && command instanceof StringCommand) {

				String cmd = ((StringCommand) command).getCommand();

				if(cmd.contains(":")) {
					String[] status = cmd.split(":");

					if(status.length == 1) return;

					// A full-parameter reply that also contains CMD_GetFunc triggers a fresh
					// CMD_GET_ALL request; any other such reply is parsed.
					if(cmd.contains(Talitor_Command.CMD_GET_ALL)) {

						if(cmd.contains("CMD_GetFunc")) {
							sendTalitorCmd(Talitor_Command.CMD_GET_ALL);
						}
						else {
							paramsParser(cmd);
						}
					}

					else if (cmd.contains(Talitor_Command.CMD_GET_SIREN)) {
						// The last character of the part after the first colon decides the siren
						// state; "3" marks it already open. Nothing here sets isSirenOpened back
						// to false.
						String s = status[1];
						s = s.substring(s.length() - 1);
						if(s.equals("3")) isSirenOpened = true;
					}
				}
			}
		}
	};

	private VideoCallback videoDecoded = new VideoCallback() {

		@Override
		public void onVideoDecoded(int line, byte[] bytes, int len, int width, int height, VideoInfo videoInfo) {

			if (isExit) return;

			if (!mGLView.rendererInited()) {

				// For example a 720-wide D1 stream clears isHD, which paramsParser may later reset
				// from the camera's own report.
				if(width != HD.width) isHD = false;

				resolution.setWH(width, height);
				mGLView.setRenderFrame(width, height);
				mGLView.setRendererMustInit(true);

				sendMsg2UI(Events.Hide_Progress_Bar_Event, "", 0);

				startCounter();

				// A call opened from a QR code offers the Wi-Fi setup dialog once video is up.
				if(isQR.equals("Y")) sendMsg2UI(Events.Show_Wifi_Event, "", 0);

				// When isP2P is false and the account and password equal the built-in literal
				// pair, the user is offered the authentication settings screen.
				if(!isP2P && mInfo.ACC.equals("root") && (mInfo.PWD.equals("admin"))) sendMsg2UI(Events.Show_Auth_Dialog, "", 0);

				getAllThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Polls all parameters every 60 s. An interrupt only cuts one sleep short;
						// the loop ends on isExit.
						do {
							sendTalitorCmd(Talitor_Command.CMD_GET_ALL);
							try {
								Thread.sleep(60 * SECOND);
							} catch (InterruptedException e) {
							}
						} while (!isExit);
					}
				});
				getAllThread.start();

				// statusRun first runs one second later and then reschedules itself each second
				// until isExit.
				hdrStatus.postDelayed(statusRun, SECOND);

				handler.post(runShowZoomView);
				// The zoom indicator is shown at start as a hint and hidden again 10 s later.
				handler.postDelayed(runDismissZoomView, 10 * SECOND);

				sendTalitorCmd(Talitor_Command.CMD_KEEP);

				isVdoStart = true;
			}

			mGLView.renderImg(bytes);
			mGLView.requestRender();

			// snapBmp keeps a reference to the decoded bytes; SnapTask sets isSnap while copying
			// so this reference is not replaced during the copy.
			if(!isSnap) snapBmp = bytes;

			// Same lock as statusRun, which reads and resets fpsCount on the main thread.
			synchronized (HDViewer.this) {
				fpsCount++;
			}
		}
	};

	/** constructor **/
	public HDViewer() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.hd_viewer);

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
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Teardown happens only when isExit is set, so sending the activity to the background
		// keeps the call running. Every exit path sets isExit before finish().
		if (isExit) {
			// The call is stopped, and its listener removed, before releaseObject destroys the
			// buffers and decoder state that incoming frames write into.
			stopCall();
			releaseObject();
			unregReceiver();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** find view of UI **/
	private void findViews() {
		rl_nav = (RelativeLayout) findViewById(R.id.hd_nav_bar);
		rl_control = (RelativeLayout) findViewById(R.id.hd_control_bar);
		rl_progress = (RelativeLayout) findViewById(R.id.hd_progress);
		rl_disc = (RelativeLayout) findViewById(R.id.hd_disconnect);
		rl_re = (RelativeLayout) findViewById(R.id.hd_reconnction);

		progressBar = (ProgressBar) findViewById(R.id.progressBar2);

		txtTitle = (TextView) findViewById(R.id.txt_hd_nav);
		txtProg1 = (TextView) findViewById(R.id.txt_hd_prog1);
		txtProg2 = (TextView) findViewById(R.id.txt_hd_prog2);
		txtStatus = (TextView) findViewById(R.id.txt_hd_status);
		txtRe = (TextView) findViewById(R.id.txt_hd_recon);
		txtDisc = (TextView) findViewById(R.id.txt_hd_disc);

		imgMode = (ImageView) findViewById(R.id.img_hd_mode);
		imgPower = (ImageView) findViewById(R.id.img_hd_power);

		btnExit = (Button) findViewById(R.id.hd_nav_back);
		btnSound = (ImageButton) findViewById(R.id.btn_hd_sound);
		btnInfo = (ImageButton) findViewById(R.id.btn_hd_info);
		btnRev = (ImageButton) findViewById(R.id.btn_hd_reverse);
		btnRec = (ImageButton) findViewById(R.id.btn_hd_rec);
		// The record button's background must be an AnimationDrawable; it blinks while recording.
		recAnimation = (AnimationDrawable) btnRec.getBackground();
		btnSnap = (ImageButton) findViewById(R.id.btn_hd_snap);
		btnCall = (ImageButton) findViewById(R.id.btn_hd_call);
		btnSiren = (ImageButton) findViewById(R.id.btn_hd_siren);

		zoomView = (RelativeLayout) findViewById(R.id.zoom_view);
		txtZoom = (TextView) findViewById(R.id.zoom_indicator);
		zoombar = (ProgressBar) findViewById(R.id.zoom_bar);
		// setZoomProgress maps a zoom factor z to z*10-10, so 80 corresponds to 9.0x and 0 to
		// 1.0x.
		zoombar.setMax(80);
		zoombar.setProgress(0);
	}

	/** initial data **/
	private void initData() {
		// Must run first: mInfo and isQR from the intent are used by everything below.
		getBundle();

		/** application instance **/
		ntilApp = (NtilApplication) getApplicationContext();

		/** initial preference manager **/
		prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));

		/** for resolution **/
		resolution = new Resolution();

		/** initial wifi manager **/
		mWFT = new WiFiTool(this, handler);

		/** handler for video status **/
		hdrStatus = new Handler();

		/** initial progress dialog **/
		proDlg = new ProgressDialog(this);

		/** vdo information **/
		vdoInfo = new VdoInfo();

		/** set full screen **/
		ImmersiveMode();

		/** processing in a thread **/
		new Thread(new Runnable() {

			@Override
			public void run() {

				// All pictures, recordings, thumbnails and the log go into this folder on external
				// storage.
				ezseeFld = String.format(Locale.US, "%s/EZ-SEE", Environment.getExternalStorageDirectory().getAbsolutePath());

				logFile = new File(ezseeFld + "/log.txt");

				// Every session log starts with a separator line and the camera ID with a time.
				log_buffer = "**********\n" + mInfo.CAM + "-" + Func.getTime()+"\n";

				/** initial NtilApplication **/
				ntilApp.addC2CListener(c2CListener);
				// Registering the listener and decode callback here means C2C events and decoded
				// frames only start reaching this activity once this thread runs.
				ntilApp.setCodecCallback(videoDecoded);

				/** for dialog **/
				dlgMgmt = new DialogMgmt(HDViewer.this);

				/** resolution **/
				resolution.setWH(HD.width, HD.height);

				/** initial Speex **/
				speex = new Speex();
				// Speex is used only by adoRun, on the recording path.
				speex.init(1, SAMPLE_RATE, RESAMPLE_RATE, 3);

				/** initial MP4 **/
				mp4 = new MP4v2(HDViewer.this);

				/** decide exit or not **/
				isExit = false;

				/** emergency call **/
				sEmergCall = prefMgr.ReadEmergCall();

				sSnapNum = prefMgr.ReadSnapPics();
			}
		}).start();

		/** regist wifi receiver **/
		regReceiver();

		String currentSSID = mWFT.getCurrentSsid();

		// from QR code
		if (isQR.equals("Y")) {

			// QR path: isFstP2P lets wifiScanCallback act on the first scan only. If the phone is
			// not on the camera's network yet, the scan result leads to Get_WiFiScan_Event, then
			// connectToWifi, then CONNECT_IPCAM0_DONE, which starts the call.
			isFstP2P = true;
			isP2P = true;

			// wifi association
			if (currentSSID.contains(mInfo.CAM) == false) {
				scanWiFi();
			}
			// camera
			else {
				isP2P = true;
				startCntTask(SECOND * 1);
			}
		}
		// from camera list
		else {

			// Camera-list path: being on the camera's own Wi-Fi means P2P, and a ping thread
			// checks whether the outside host is reachable; otherwise the buffered playback thread
			// is started for relay frames.
			if (currentSSID.contains(mInfo.CAM)) {
				isP2P = true;

				pingThread = new Thread(runPing);
				pingThread.start();
			}


			// The call out starts after one second on this path in either mode.
			startCntTask(SECOND * 1);

			if(!isP2P) {
				vdoThread = new Thread(vdoRun);
				vdoThread.start();
			}
		}
	}

	/** set listener **/
	private void setListener() {
		// Taps on the bars only reset the auto-hide counter.
		rl_nav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCounter = 0;
			}
		});

		rl_control.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCounter = 0;
			}
		});

		btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Leaving is refused while recording; a thumbnail of the last frame is saved
				// first, and isExit is set before finish so onStop performs the teardown.
				if (!isRecording) {
					captureLastImage();

					isExit = true;

					Intent intent = new Intent(HDViewer.this, MainActivity.class);
					startActivity(intent);

					finish();
				} else Toast.makeText(HDViewer.this, Func.getString(HDViewer.this, R.string.recording), Toast.LENGTH_LONG).show();
			}
		});

		btnSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Muting pauses the track; unmuting flushes the samples queued in the track before
				// playing again.
				if (!isMute) {
					isMute = true;

					btnSound.setBackgroundResource(R.drawable.voice_press);

					if (adoTrack != null) adoTrack.pause();
				} else {
					isMute = false;

					btnSound.setBackgroundResource(R.drawable.voice);

					if (adoTrack != null) {
						adoTrack.flush();
						adoTrack.play();
					}
				}

				mCounter = 0;
			}
		});

		btnRec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isVdoStart) {
					if (!isRecording) {
						// The MP4 file is opened off the UI thread, and isRecording is set only
						// after mp4Init, so no frame is packed before the file exists. isFstI is
						// cleared so video begins at the next IDR frame. The track rate is
						// recFPS-2, e.g. 13 for 15 fps.
						new Thread(new Runnable() {
							@Override
							public void run() {
								CharSequence s = DateFormat.format("yyyyMMddkkmmss", new Date().getTime());
								if (isHD) {
									mp4.mp4Init(ezseeFld + "/" + s + ".mp4",
											HD.width, HD.height, recFPS - 2, 3, MP4_SR);
								}
								else {
									mp4.mp4Init(ezseeFld + "/" + s + ".mp4",
											D1.width, D1.height, recFPS - 2, 3, MP4_SR);
								}

								isFstI = false;
								isRecording = true;
							}
						}).start();

						recAnimation.start();
					} else {
						// isRecording is cleared first so the frame pushers stop adding data;
						// runStopRec then closes the file on its own thread.
						isRecording = false;

						recAnimation.stop();
						recAnimation.selectDrawable(0);

						new Thread(runStopRec).start();
					}

					mCounter = 0;
				}
			}
		});

		btnSnap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isVdoStart) {
					// snapFlag is true while a burst runs, so a second tap cannot start an
					// overlapping burst.
					if (!snapFlag) {
						mSnapCnt = 0;
						startSnapTask();
						mCounter = 0;
					}
				}
			}
		});

		btnInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Showing the info views also requests fresh parameters from the camera.
				if (txtStatus.getVisibility() == View.GONE) {

					sendTalitorCmd(Talitor_Command.CMD_GET_ALL);

					txtStatus.setVisibility(View.VISIBLE);
					imgMode.setVisibility(View.VISIBLE);
					imgPower.setVisibility(View.VISIBLE);
				}
				else {
					txtStatus.setVisibility(View.GONE);
					imgMode.setVisibility(View.GONE);
					imgPower.setVisibility(View.GONE);
				}

				mCounter = 0;
			}
		});

		btnCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// A call is placed only on a device with telephony and a stored emergency number;
				// otherwise a dialog explains which is missing for 3 s.
				if (hasPhone()) {
					if (sEmergCall.length() != 0) phoneCall();
					else dlgMgmt.showCustomDialog(CustomDialog.NO_SET_CALL, SECOND * 3, "");
				}
				else dlgMgmt.showCustomDialog(CustomDialog.NO_PHONE, SECOND * 3, "");

				mCounter = 0;
			}
		});

		btnRev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// reverse() reads the field, so it must be flipped before the call.
				isReversed = !isReversed;

				reverse(isReversed);

				mCounter = 0;
			}
		});

		btnSiren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!isSirenOn) {
					isSirenOn = true;

					// SIREN_ON is sent only if the camera has not already reported the siren open. The
					// matching SIREN_OFF on switch-off follows the same rule.
					if(!isSirenOpened) sendTalitorCmd(String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_SIREN, Talitor_Command.SIREN_ON));

					startSirenTimer();

					btnSiren.setBackgroundResource(R.drawable.siren_on);
				}
				else {
					isSirenOn = false;

					stopSirenTimer();

					// SIREN_OFF_ONCE is sent unconditionally on switch-off, after the timer that
					// repeats SIREN_ON_ONCE has been cancelled.
					sendTalitorCmd(String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_SIREN, Talitor_Command.SIREN_OFF_ONCE));

					if(!isSirenOpened) sendTalitorCmd(String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_SIREN, Talitor_Command.SIREN_OFF));

					btnSiren.setBackgroundResource(R.drawable.siren_off);
				}

				mCounter = 0;
			}
		});
	}

	/** back key **/
	@Override
	public void onBackPressed() {
	}

	/**
	 * On API 17 and later the real display size, including system bars, is used; if getRealSize is
	 * missing, mWidth and mHeight keep their old values, 0 on first use. Older versions fall back
	 * to the display metrics.
	 */
	@SuppressLint("NewApi")
	private void getDeviceSize(){

		if(systemVer >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point size = new Point();

			try {
				getWindowManager().getDefaultDisplay().getRealSize(size);
				mWidth = size.x;
				mHeight = size.y;
			}
			catch (NoSuchMethodError e) { }
		}
		else{ // API < 17
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mWidth = dm.widthPixels;
			mHeight = dm.heightPixels;
		}
	}

	/** progress setting **/
	private void progressSetup() {
		// The spinner is a square one sixth of the screen width, e.g. 320 px on a 1920 px wide
		// screen, placed one sixth of the height down.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(mWidth / 6, mWidth / 6);
		rl.setMargins(0, mHeight / 6, 0, 0);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(rl);

		txtProg1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, mWidth / 25));
		txtProg2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, mWidth / 22));
		txtProg1.setText(Func.getString(this, R.string.connecting));
		txtProg2.setText(Func.getString(this, R.string.wait));
	}

	/** disconnection setup **/
	private void disconnectViewSetup() {
		txtRe.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, mWidth / 28));
		txtDisc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, mWidth / 30));
	}

	/** adjust top margins of the info views **/
	private void adjustInfo() {

		// With the bars hidden the info views sit 10 px from the top; otherwise they sit just
		// below the nav bar's height.
		if(isHide) {
			mMarginTop = 10;

			RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(txtStatus.getLayoutParams().width, txtStatus.getLayoutParams().height);
			ll.setMargins(0, mMarginTop, 0, 0);
			txtStatus.setLayoutParams(ll);

			LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(imgMode.getLayoutParams().width, imgMode.getLayoutParams().height);
			ll2.setMargins(0, mMarginTop, 0, 0);
			imgMode.setLayoutParams(ll2);

			LinearLayout.LayoutParams ll3 = new LinearLayout.LayoutParams(imgPower.getLayoutParams().width, imgPower.getLayoutParams().height);
			ll3.setMargins(0, mMarginTop, 0, 0);
			imgPower.setLayoutParams(ll3);
		}
		else {
			RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(txtStatus.getLayoutParams().width, txtStatus.getLayoutParams().height);
			ll.setMargins(0, rl_nav.getLayoutParams().height, 0, 0);
			txtStatus.setLayoutParams(ll);

			LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(imgMode.getLayoutParams().width, imgMode.getLayoutParams().height);
			ll2.setMargins(0, rl_nav.getLayoutParams().height, 0, 0);
			imgMode.setLayoutParams(ll2);

			LinearLayout.LayoutParams ll3 = new LinearLayout.LayoutParams(imgPower.getLayoutParams().width, imgPower.getLayoutParams().height);
			ll3.setMargins(0, rl_nav.getLayoutParams().height, 0, 0);
			imgPower.setLayoutParams(ll3);
		}
	}

	/** surface view setup **/
	@SuppressLint("NewApi")
	private void surfaceViewSetup() {

		mGLView = (GLViewHD) findViewById(R.id.hd_surfaceview);
		mGLView.setHelper(this);
		// The view gets a 16:9 height from the screen width, e.g. 1920 gives 1080.
		mGLView.setSize(mWidth, mWidth*9 / 16);

		// The GL view does the actual mirroring; reverse() delegates to it through this reference.
		revHelper = mGLView;
	}

	/** info text view setup **/
	private void infoTextSetup () {
		int imgW, imgH, imgW2;

		// Icon sizes use integer arithmetic: at 1920 px wide imgW is 160, imgH is 160*25/80 = 50
		// and imgW2 is 50*144/81 = 88.
		if(mWidth > 1000) imgW = mWidth/12;
		else imgW = mWidth/10;

		imgH = imgW * 25/80;
		imgW2 = imgH * 144/81;

		/***********/
		/** status */
		/***********/
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ll.setMargins(0, rl_nav.getLayoutParams().height, 0, 0);
		txtStatus.setLayoutParams(ll);

		// Text height is one fiftieth of the screen height in px, e.g. 1080 gives 21 px, converted
		// to sp.
		txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, (mHeight * 2/10) / 5));
		txtStatus.setVisibility(View.GONE);

		/************/
		/** P2P/P2I */
		/************/
		LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(imgW, imgH);
		ll2.setMargins(0, rl_nav.getLayoutParams().height, 0, 0);

		// The mode icon reflects isP2P as decided in initData, which is why renderUI runs after
		// it.
		if(isP2P) imgMode.setImageResource(R.drawable.p2p);
		else imgMode.setImageResource(R.drawable.p2i);

		imgMode.setLayoutParams(ll2);
		imgMode.setVisibility(View.GONE);

		/*********/
		/** power */
		/*********/
		LinearLayout.LayoutParams ll3 = new LinearLayout.LayoutParams(imgW2, imgH);
		ll3.setMargins(0, rl_nav.getLayoutParams().height, 0, 0);
		imgPower.setLayoutParams(ll3);
		imgPower.setVisibility(View.GONE);
	}

	/** show WiFi dialog **/
	private void showWiFiDialog(String msg) {
		// Choosing OK leaves for Wi-Fi setup with the camera ID and credentials, and sets isExit
		// so onStop tears the call down.
		if(isExit) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(HDViewer.this);
		builder.setMessage(msg);
		builder.setPositiveButton(Func.getString(HDViewer.this, R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isExit = true;

				Intent intent = new Intent(HDViewer.this, WiFiSetup.class);

				Bundle bundle = new Bundle();
				bundle.putString("CameraID", mInfo.CAM);
				bundle.putString("Account", mInfo.ACC);
				bundle.putString("Password", mInfo.PWD);
				intent.putExtras(bundle);

				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton(Func.getString(HDViewer.this, R.string.later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		alert.setCanceledOnTouchOutside(false);
		alert.show();

		mCounter = 0;
	}

	/** show authentication dialog **/
	private void showAuthDialog() {
		// Choosing Set opens the authentication screen for this camera and sets isExit so onStop
		// releases the call.
		AlertDialog.Builder builder = new AlertDialog.Builder(HDViewer.this);
		builder.setTitle(Func.getString(HDViewer.this, R.string.auth_dialog_title));
		builder.setMessage(Func.getString(HDViewer.this, R.string.auth_dialog_content));
		builder.setPositiveButton(Func.getString(HDViewer.this, R.string.set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isExit = true;

				Intent intent = new Intent(HDViewer.this, Authentication.class);

				Bundle bundle = new Bundle();
				bundle.putString("CameraID", mInfo.CAM);
				bundle.putString("FromQR", isQR);
				bundle.putBoolean("FromLive", true);
				intent.putExtras(bundle);

				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton(Func.getString(HDViewer.this, R.string.later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		alert.setCanceledOnTouchOutside(false);
		alert.show();

		mCounter = 0;
	}

	/** render UI **/
	private void renderUI() {
		// Must come first, as every size below derives from mWidth and mHeight.
		getDeviceSize();

		progressSetup();

		rl_progress.setVisibility(View.VISIBLE);

		// Nav and control bars and each control button are one eighth of the screen height, e.g.
		// 135 px at 1080.
		int navH = mHeight/8;
		/*************/
		/** surface  */
		/*************/
		surfaceViewSetup();

		/*************/
		/** nav/ctrl */
		/*************/
		rl_nav.getLayoutParams().height = navH;
		rl_control.getLayoutParams().height = navH;

		int navTxtSz = rl_nav.getLayoutParams().height/2;
		txtTitle.setText(mInfo.CAM);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, navTxtSz));

		/********/
		/** exit */
		/********/
		btnExit.getLayoutParams().width = mWidth/8;
		// The exit button is 4 px shorter than the bar, with text at half its height.
		btnExit.getLayoutParams().height = rl_nav.getLayoutParams().height-4;
		int exitTxtSz = btnExit.getLayoutParams().height/2;
		btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, exitTxtSz));

		/*************/
		/** controls */
		/*************/
		btnSound.getLayoutParams().width = navH;
		btnSound.getLayoutParams().height = navH;

		btnInfo.getLayoutParams().width = navH;
		btnInfo.getLayoutParams().height = navH;

		btnRev.getLayoutParams().width = navH;
		btnRev.getLayoutParams().height = navH;

		btnRec.getLayoutParams().width = navH;
		btnRec.getLayoutParams().height = navH;

		btnSnap.getLayoutParams().width = navH;
		btnSnap.getLayoutParams().height = navH;

		btnCall.getLayoutParams().width = navH;
		btnCall.getLayoutParams().height = navH;

		btnSiren.getLayoutParams().width = navH;
		btnSiren.getLayoutParams().height = navH;

		/*************/
		/** setup	 */
		/*************/
		disconnectViewSetup();
		infoTextSetup();
		renderZoomView();
	}

	private void renderZoomView() {

		/* bar and icon items */
		int viewW = mHeight / 11;
		int viewH = mHeight / 3;
		int barW = mHeight / 22;
		// At a height of 1080 the zoom view is 98 by 360, and the bar 49 wide and 360-98-5 = 257
		// high.
		int barH = viewH - viewW - 5;

		zoomView.getLayoutParams().width = viewW;
		zoomView.getLayoutParams().height = viewH;

		txtZoom.getLayoutParams().width = viewW;
		txtZoom.getLayoutParams().height = viewW;
		txtZoom.setText("1.0");
		txtZoom.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2sp(this, viewW/3));

		zoombar.getLayoutParams().width = barW;
		zoombar.getLayoutParams().height = barH;

		zoomView.setVisibility(View.GONE);
	}

	/** show reconnect dialog **/
	private void showReconnectDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(HDViewer.this);
		builder.setMessage(msg);
		builder.setPositiveButton(Func.getString(HDViewer.this, R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Retrying reruns the same connect call; its result arrives again as a WiFiStatus
				// message on the handler.
				mWFT.connectToWifi(sCamSsid, CAM_SSID_PW, CAM_MODE, CAM_ENC);
			}
		});
		builder.setNegativeButton(Func.getString(HDViewer.this, R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				back2Main();
			}
		});
		builder.create().show();
	}

	/** show progress bar **/
	private void showProgress(String msg) {
		// One dialog instance is reused; show is called only if it is not already showing, so
		// repeated calls only update the text.
		if (proDlg != null) {
			proDlg.setMessage(msg);
			proDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			proDlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			proDlg.setCanceledOnTouchOutside(false);
			proDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			if (!proDlg.isShowing()) proDlg.show();
		}
	}

	/** hide progress bar **/
	private void dismissProgress() {
		if (proDlg != null) proDlg.dismiss();
	}

	/** show alert dialog **/
	private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(HDViewer.this);
		builder.setMessage(msg);

		// isConn2Cam is set when a connection to the camera's access point was started, in which
		// case the alert offers reconnect or exit instead of a simple done.
		if (isConn2Cam) {
			builder.setPositiveButton(Func.getString(HDViewer.this, R.string.recnct), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mWFT.connectToWifi(sCamSsid, CAM_SSID_PW, CAM_MODE, CAM_ENC);
				}
			});
			builder.setNegativeButton(Func.getString(HDViewer.this, R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					if (isConn2Cam) {
						isExit = true;
						finish();
					}
				}
			});
		} else {
			builder.setNegativeButton(Func.getString(HDViewer.this, R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendMsg2UI(Events.Hide_Progress_Bar_Event, "", 0);
					dialog.dismiss();
				}
			});
		}

		builder.create().show();
	}

	/** hide control bar **/
	private void hideControlBar() {
		isHide = true;
		rl_nav.setVisibility(View.GONE);
		rl_control.setVisibility(View.GONE);
	}

	/** show control bar **/
	private void showControlBar() {
		isHide = false;
		// Below API 16 showing the bars also clears the fullscreen window flag.
		if (systemVer < Build.VERSION_CODES.JELLY_BEAN) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		rl_nav.setVisibility(View.VISIBLE);
		rl_control.setVisibility(View.VISIBLE);
	}

	/** set full screen **/
	@SuppressLint("NewApi")
	private void ImmersiveMode() {
		// systemVer is stored here for getDeviceSize and showControlBar, so this must run before
		// renderUI.
		systemVer = Func.getSystemVersion();

		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		int newUiOptions = uiOptions;

		// Each flag is toggled with XOR against the current visibility, and only on API levels
		// that define it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}

	/** receive caller information from previous activity **/
	private void getBundle() {
		mInfo = new CallOutInfo();
		Bundle bundle = this.getIntent().getExtras();
		mInfo.CAM = bundle.getString("CameraID");
		mInfo.ACC = bundle.getString("Account");
		mInfo.PWD = bundle.getString("Password");
		isQR = bundle.getString("FromQR");

		// The expected access point name is the prefix plus the camera ID; wifiScanCallback may
		// replace it with the bare ID when only that network is found.
		sCamSsid = "EZ-SEE_" + mInfo.CAM;
	}

	/** register receiver **/
	public void regReceiver() {
		// Registers both receivers once; unregReceiver tests the same field before unregistering
		// both.
		if (scanRecver == null) {
			scanRecver = new ScanResultReceiver(this, this);
			connRecver = new ConnectionReceiver(this, mWFT);

			registerReceiver(scanRecver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			registerReceiver(connRecver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/** unregister receiver **/
	public void unregReceiver() {
		if (scanRecver != null) {
			unregisterReceiver(scanRecver);
			unregisterReceiver(connRecver);
		}

		if (wifiRec != null) unregisterReceiver(wifiRec);
	}

	/** Wi-Fi scan **/
	public void scanWiFi() {
		WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null) wifiMgr.startScan();
	}

	/** initialize audio track **/
	public void initAudioTrack() {

		// 8 kHz mono 16-bit streaming track with the minimum buffer size; it starts playing at
		// once.
		adoTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);

		adoTrack.play();
		// aBuf is created before the drain thread starts and before initAudioTrack returns, so
		// receiveAudio can write to it right after calling this.
		aBuf = new AdoCircularBuf(8, AUDIO_LEN);
		adoThread = new Thread(adoRun);
		adoThread.start();
	}

	/**
	 * Set by ConnectTask from CPlatformCallOut and used for every command and for stopping the
	 * call.
	 */
	int line1Id = 0;

	private void sendTalitorCmd(String cmd) {
		if (ntilApp != null) ntilApp.CPlatformSendCommand(line1Id, mInfo.CAM, cmd, 1);
	}

	/** send message to UI event **/
	private void sendMsg2UI(int event, Object msg, int arg) {
		// Safe to call from any thread in this activity: the message is handled by handler on the
		// thread it was created on.
		Message message = new Message();

		message.what = event;
		message.obj = msg;
		message.arg1 = arg;
		handler.sendMessage(message);
	}

	/** stop call **/
	public void stopCall() {
		if (ntilApp != null) {
			// The call is stopped, then after 200 ms the listener is removed and the decoder for
			// the line closed.
			ntilApp.CPlatformCallStop(line1Id);

			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}

			ntilApp.removeC2CListener(c2CListener);
			ntilApp.closeVideoDecode(line1Id);
		}
	}

	/** release all objects **/
	private void releaseObject() {

		// Threads, timers, audio, buffers and codecs are stopped on a separate thread; worker
		// loops test isExit, which is already true, and the interrupts cut their sleeps short. The
		// references below are cleared on the calling thread at once.
		new Thread(new Runnable() {
			@Override
			public void run() {

				stopCntTask();

				if(pingThread != null) {
					pingThread.interrupt();
					pingThread = null;

					ping = null;
				}

				if(vdoThread != null) {
					vdoThread.interrupt();
					vdoThread = null;
				}

				isStopAudio = true;

				if(adoThread != null) {
					adoThread.interrupt();
					adoThread = null;
				}

				if(adoTrack != null) {
					adoTrack.stop();
					adoTrack.release();
					adoTrack = null;
				}

				if(getAllThread != null) {
					getAllThread.interrupt();
					getAllThread = null;
				}

				if(vBuf != null) {
					vBuf.destroy();
					vBuf = null;
				}

				if(aBuf != null) {
					aBuf.destroy();
					aBuf = null;
				}

				stopSirenTimer();

				if(speex != null) speex.destroy();
				if(faac != null) faac.close();

				speex = null;
				faac = null;

				stopCounter();
			}
		}).start();

		vdoInfo = null;
		prefMgr = null;
		mInfo = null;
		logFile = null;
		dlgMgmt = null;
		mWFT.stopNetTimer();
		mWFT = null;
		resolution = null;
		proDlg = null;
		mp4 = null;

		// The pending status update is removed so statusRun cannot run after hdrStatus is cleared.
		hdrStatus.removeCallbacks(statusRun);
		hdrStatus = null;

		mGLView.setRendererRelease();
		mGLView = null;

		revHelper = null;

		snapBmp = null;
	}

	/** has phone or not **/
	private boolean hasPhone() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Devices without telephony report PHONE_TYPE_NONE.
		return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** emergency call **/
	private void phoneCall() {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL dials directly; a missing call permission throws SecurityException and
			// no dialer throws ActivityNotFoundException, and both are ignored.
			callIntent.setData(Uri.parse("tel:" + sEmergCall));
			try {
				startActivity(callIntent);
			}
			catch (SecurityException e) {
			}
		}
		catch (ActivityNotFoundException e) {
		}
	}

	/** show UI when disconnected **/
	private void showDisconnect(int arg) {
		String msg = "";

		// Reason codes pick the text and hide the reconnect view; any other code, such as 0,
		// leaves the text empty.
		switch (arg) {
			case AUTH_FA: {
				msg = Func.getString(this, R.string.unauthorized);
				rl_re.setVisibility(View.GONE);
				break;
			}
			case CAM_BZ: {
				msg = Func.getString(this, R.string.camera_busy);
				rl_re.setVisibility(View.GONE);
				break;
			}
			case CAM_OFF: {
				msg = Func.getString(this, R.string.camera_offline);
				rl_re.setVisibility(View.GONE);
				break;
			}
		}

		txtDisc.setText(msg);
		rl_disc.setVisibility(View.VISIBLE);
	}

	/** hide disconnect UI **/
	private void hideDisconnect() {
		if (rl_disc.getVisibility() == View.VISIBLE) rl_disc.setVisibility(View.GONE);
	}

	/** shot sound **/
	public void shotSound() {
		// The system camera click is played, and the player releases itself when playback ends.
		MediaPlayer mp = MediaPlayer.create(HDViewer.this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				m.release();
			}
		});
		mp.start();
	}

	/** add photo into gallery **/
	public void galleryAddPic(String imgName) {
		File f = new File(imgName);
		Uri contentUri = Uri.fromFile(f);
		// The media scanner broadcast makes the file show up in the gallery.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	/** save photo **/
	public boolean savePhoto(Bitmap bmp) {

		if(bmp != null) {
			// Files are named by local time to the second with a 1 to 24 hour field, e.g.
			// 20240101235959.jpg style names.
			CharSequence s = DateFormat.format("yyyyMMddkkmmss", new Date().getTime());
			File imgName = new File(ezseeFld, s.toString() + ".jpg");
			FileOutputStream out = null;

			try {
				out = new FileOutputStream(imgName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();

				galleryAddPic(imgName.toString());
				bmp.recycle();
				System.gc();

				// Returns true only after the JPEG was written and the bitmap recycled; null input
				// or a write failure returns false.
				return true;
			} catch (Exception e) {
				if (out != null)
					try {
						out.close();
					} catch (IOException ignored) { }
			}
		}

		return false;
	}

	/** start connect task **/
	private void startCntTask(Integer time) {

		// At most one ConnectTask waits at a time; a request while one is pending is dropped, and
		// onPostExecute clears the field for the next one.
		if (connectTask == null) {
			connectTask = new ConnectTask();
			connectTask.execute(time);
		}
	}

	/** stop connect task **/
	private void stopCntTask() {
		if (connectTask != null) {
			connectTask.cancel(true);
			connectTask = null;
		}
	}

	/** start siren timer **/
	private void startSirenTimer() {
		sirenTimer = new Timer();
		// Sends the SIREN_ON_ONCE command 100 ms after start and then every 10 s until stopped.
		sirenTimer.schedule(new SirenTask(), 100, 10000);
	}

	/** stop siren timer **/
	private void stopSirenTimer() {
		if (sirenTimer != null) {
			sirenTimer.cancel();
			sirenTimer.purge();
			sirenTimer = null;
		}
	}

	/** save log file **/
	public void saveLog(String str) {
		BufferedWriter buf = null;
		try {

			// Empty text is skipped, and text is appended only when the log file already exists.
			if(str.equals("")) return;

			if (logFile != null && logFile.exists()) {
				buf = new BufferedWriter(new FileWriter(logFile, true));

				buf.append(str + "\r\n");
				buf.flush();
				buf.close();

				if (logFile != null) galleryAddPic(logFile.toString());
			}
		} catch (IOException e) {
			if (buf != null)
				try {
					buf.close();
				} catch (IOException ignored) { }
		}
	}

	/** start log task **/
	private void startLogTask(String s) {

		// A request while a LogTask is running is skipped; the text stays in log_buffer only until
		// that task clears it.
		if (logTask == null) {
			logTask = new LogTask();
			logTask.execute(s);
		}
	}

	/** start snap task **/
	private void startSnapTask() {

		if (timerSnap == null) {
			// Daemon timer firing immediately and then every second, each tick taking one
			// snapshot.
			timerSnap = new Timer(true);
			taskSnap = new SnapTask();
			timerSnap.schedule(taskSnap, 0, 1 * SECOND);
		}
	}

	/** stop snap task **/
	private void stopSnapTask() {
		if (timerSnap != null) {
			timerSnap.cancel();
			timerSnap = null;
			taskSnap = null;
		}
	}

	/** resize bitmap **/
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();

		// Scale factors are ratios of new to old size, e.g. 1280 to 320 gives 0.25.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	/** capture last image before exiting **/
	private void captureLastImage() {

		if (snapBmp != null) {
			// snapBmp must hold w*h*4 bytes of RGBA pixels, e.g. 3686400 bytes for 1280x720; the
			// thumbnail is a quarter of each side, 320x180, saved under the camera ID so it
			// replaces the previous one.
			Bitmap bmp = Bitmap.createBitmap(resolution.w, resolution.h, Bitmap.Config.ARGB_8888);
			ByteBuffer buffer = ByteBuffer.wrap(snapBmp);

			bmp.copyPixelsFromBuffer(buffer);
			Bitmap newBmp = getResizedBitmap(bmp, resolution.w/4, resolution.h/4);

			File imgName = new File(ezseeFld, mInfo.CAM + ".jpg");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imgName);
				newBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				bmp.recycle();
				newBmp.recycle();
				System.gc();
			} catch (Exception e) {
				if (out != null)
					try {
						out.close();
					} catch (IOException ignored) { }
			}
		}
	}

	/** start counter for auto hide **/
	private void startCounter() {
		mCounter = 0;

		// The counter is reset on every call, but the timer is only created if none is running.
		if (timerHide == null) {
			timerHide = new Timer(true);
			taskHide = new CountTask();
			timerHide.schedule(taskHide, 0, 1 * SECOND);
		}
	}

	/** stop counter for auto hide **/
	private void stopCounter() {
		if (timerHide != null) {
			timerHide.cancel();
			timerHide = null;
			taskHide = null;
		}
	}

	/** back to MainActivity **/
	private void back2Main() {
		isExit = true;

		Intent intent = new Intent();
		intent.setClass(HDViewer.this, MainActivity.class);
		startActivity(intent);

		finish();
	}

	@Override
	@SuppressLint("NewApi")
	public void singleTap() {

		// Tapping shows the bars and restarts auto-hide, or hides them and stops the counter; the
		// info views move with the bars.
		if (rl_nav.getVisibility() == View.GONE) {
			showControlBar();
			startCounter();

			adjustInfo();
		}
		else {
			hideControlBar();
			stopCounter();

			adjustInfo();
		}
	}

	@Override
	public void doubleTap() {
	}

	@Override
	public void zeroingTimer() {
		mCounter = 0;
	}

	@Override
	public void zoomStart() {
		zoomView.setVisibility(View.VISIBLE);
	}

	@Override
	public void zoomStop() {
		handler.postDelayed(runDismissZoomView, 300);
	}

	@Override
	public void setZoomProgress(float zoom) {

		// Zoom 1.0 maps to progress 0 and 2.5 to 15, within the bar's maximum of 80.
		if (zoomView.getVisibility() == View.GONE) zoomStart();

		txtZoom.setText(String.format(Locale.US, "%.1f", zoom));
		zoombar.setProgress((int) (zoom * 10) - 10);
	}

	@Override
	public void reverse(boolean b) {
		// The field is passed rather than the argument; btnRev flips the field before calling.
		revHelper.reverse(isReversed);
	}

	@Override
	public void wifiScanCallback(List<ScanResult> results) {
		String curSSID;

		// Only the first scan result list in QR mode is examined. A network named with the prefix
		// or with the bare camera ID counts as the camera; a connect is triggered only when the
		// current SSID is known and is not already the camera's.
		if (isQR.equals("Y") && isFstP2P) {

			boolean isExist = false;

			for (ScanResult result : results) {
				curSSID = result.SSID;

				if (curSSID.equals(sCamSsid)) {
					isExist = true;
					isCamExist = isExist;
					if (mWFT.getCurrentSsid().length() != 0 && mWFT.getCurrentSsid().contains(sCamSsid) == false) {

						sendMsg2UI(Events.Get_WiFiScan_Event, "", 0);
					}

					break;
				}
				else if (curSSID.equals(mInfo.CAM)) {
					sCamSsid = mInfo.CAM;
					isExist = true;
					isCamExist = isExist;
					if (mWFT.getCurrentSsid().length() != 0 && mWFT.getCurrentSsid().contains(sCamSsid) == false) {

						sendMsg2UI(Events.Get_WiFiScan_Event, "", 0);
					}

					break;
				}
			}

			isFstP2P = false;
		}
	}

	/** reading thread of VdoCircularBuf **/
	Runnable vdoRun = new Runnable() {
		public void run() {
			// vBuf is created on this thread, and receiveVideo writes to it only when isP2P is
			// false, the only case in which this thread runs. Frames are paced by duration; an
			// empty buffer is restored and polled again after a second.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			vBuf = new VdoCircularBuf(32);
			while (!isExit) {

				if (!vBuf.isEmpty()) {
					VdoInfo vdo = vBuf.read();

					VideoInfo info = new VideoInfo();
					info.nFrameRate = vdo.fps;
					info.nFrameSeq = vdo.frame_id;
					info.nFrameType = vdo.frame_type;
					info.nPayloadType = vdo.payload_type;
					info.uTimeStamp = vdo.timestamp;

					ntilApp.pushVideoDecodeData(vdo.line, vdo.buf, vdo.len, info);

					if (isRecording) recPushVideo(vdo.buf, vdo.frame_type, vdo.len);

					try {
						Thread.sleep(duration);
					} catch (InterruptedException e) {
					}
				} else {
					vBuf.restore();
					try {
						Thread.sleep(1 * SECOND);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	};

	private void recPushVideo(byte[] buf, int f_type, int len) {

		// Frames before the first IDR frame are dropped so the file starts with a key frame;
		// afterwards each frame is packed with 1 for IDR frames and 0 for others.
		if (!isFstI) {

			if (f_type == FRAME_TYPE_IDR) {
				isFstI = true;
				mp4.mp4packVideo(buf, len, 1, 3);
			}
		} else mp4.mp4packVideo(buf, len, f_type == FRAME_TYPE_IDR ? 1 : 0, 3);

	}

	/** reading thread of AdoCircularBuf **/
	Runnable adoRun = new Runnable() {
		public void run() {
			// Each 160-sample block is written to the track; while recording the same block also
			// goes through Speex, two resampling passes and AAC encoding into the MP4 audio track.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			while (!isExit) {

				if (!aBuf.isEmpty()){

					short[] ado = aBuf.read();

					if(isRecording) {
						byte[] aac = faac.encode(faac.resample(faac.resample(speex.process(0, ado, 256))));
						if(aac != null) mp4.mp4packAudio(aac, aac.length);
					}
					adoTrack.write(ado, 0, AUDIO_LEN);
				}
				else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			}
		}
	};

	Ping ping;

	Runnable runPing = new Runnable() {
		public void run() {

			ping = new Ping();

			// The video-start wait and Wi-Fi dialog run only when the ping result is the string
			// "failed"; otherwise the thread just ends.
			if(ping.pingHost("8.8.8.8").equals("failed")) {

				while(!isVdoStart) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// releaseObject interrupts at exit.
						return;
					}
				}

				sendMsg2UI(Events.Show_Wifi_Event, "", 0);
			}
		}
	};

	/** bitrate task **/
	private Runnable statusRun = new Runnable() {
		@Override
		public void run() {
			if (isExit == false) {
				synchronized (HDViewer.this) {

					// Buffered playback pacing follows last second's input: 10 frames give 100 ms,
					// 15 or more give 1000/recFPS, and 0 frames leave it unchanged.
					if(recvCount > 0 && recvCount < recFPS) duration = SECOND / recvCount;
					else if(recvCount >= recFPS) duration = SECOND / recFPS;

					if (txtStatus.getVisibility() == View.VISIBLE) {

						// The displayed fps is capped at 15.
						fpsCount = fpsCount > 15 ? 15 : fpsCount;
						String content;
						Bitmap bmp;

						// The full status with bitrate, remaining time and battery icon appears
						// only once the camera has reported its remaining time; before that only
						// fps is shown.
						if(sRemainTime.length() != 0) {
							sBitRate = String.format(Locale.US, "%.2f", mRecvVdoBits);

							if(sRemainTime.equals("Recycling")) sRemainTime = Func.getString(HDViewer.this, R.string.recycling);

							content = Func.getString(HDViewer.this, R.string.fps) + String.format("%02d", fpsCount)
									  + "\n"
									  + Func.getString(HDViewer.this, R.string.bitrate) + sBitRate + Func.getString(HDViewer.this, R.string.mbps)
									  + "\n"
									  + Func.getString(HDViewer.this, R.string.remain_time) + sRemainTime;

							bmp = getBatteryBitmap(sPower);
							imgPower.setImageBitmap(bmp);

							txtStatus.setText(content);
						}
						else {
							txtStatus.setText(Func.getString(HDViewer.this, R.string.fps) + String.format("%02d", fpsCount));
						}
					}

					// All per-second counters are reset every tick, whether or not the status view
					// is visible.
					mRecvVdoBits = 0;
					fpsCount = 0;
					recvCount = 0;
				}

				// Rescheduling stops once isExit is set; releaseObject also removes any pending
				// run.
				hdrStatus.postDelayed(this, SECOND);
			}
		}
	};

	/** Runnable object of dismissing zoom view **/
	Runnable runDismissZoomView = new Runnable() {
		@Override
		public void run() {
			zoomView.setVisibility(View.GONE);
		}
	};

	/** Runnable object of showing zoom view **/
	Runnable runShowZoomView = new Runnable() {
		@Override
		public void run() {
			zoomView.setVisibility(View.VISIBLE);
		}
	};

	/** Runnable object of showing the done toast **/
	Runnable runShowToast = new Runnable() {
		@Override
		public void run() {
			ShowToast.show(HDViewer.this, Func.getString(HDViewer.this, R.string.done));
		}
	};

	/**stop recording task **/
	Runnable runStopRec = new Runnable() {
		@Override
		public void run() {

			try {
				// A short delay between clearing isRecording and closing the file, so pushers
				// already past their isRecording check finish first.
				Thread.sleep(300);
			} catch (InterruptedException e) { }

			mp4.mp4Close();

			handler.post(runShowToast);
		}
	};

	/** reset siren timer task **/
	private class SirenTask extends TimerTask {
		@Override
		public void run() {
			// Repeated by the siren timer every 10 s while the siren button is on.
			sendTalitorCmd(String.format(Locale.US, "%s%s", Talitor_Command.CMD_SET_SIREN, Talitor_Command.SIREN_ON_ONCE));
		}
	}

	/** out-going conection task **/
	class ConnectTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {

			// Always sleeps the requested delay at least once, and keeps sleeping while ntilApp is
			// still null.
			do {
				try {
					Thread.sleep(params[0]);
				} catch (InterruptedException e) { }
			}while(ntilApp == null);

			// The call-out result becomes the line ID for commands and stopCall; after
			// releaseObject clears mInfo no call is made.
			if (mInfo != null) line1Id = ntilApp.CPlatformCallOut(mInfo.CAM + "@camera-service.example", mInfo.ACC, mInfo.PWD);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears connectTask so the next startCntTask can schedule a retry.
			stopCntTask();
			super.onPostExecute(result);
		}
	}

	/** counter task **/
	private class CountTask extends TimerTask {
		@Override
		public void run() {
			// Ticks every second from start: it counts 1 to 15, and the next tick, about 15 s
			// after the last reset, stops the timer and hides the bars.
			if (mCounter < 15) mCounter++;
			else {
				stopCounter();
				sendMsg2UI(Events.Hide_Control_Bar_Event, "", 0);
			}
		}
	}

	/** snap task **/
	private class SnapTask extends TimerTask {
		@Override
		public void run() {

			// sSnapNum is parsed on every tick; with "3" ticks 0, 1 and 2 each save a picture and
			// tick 3 clears snapFlag and posts Snap_Done_Event, which stops the timer.
			if (mSnapCnt < Integer.valueOf(sSnapNum)) {

				snapFlag = true;
				isSnap = true;

				Bitmap bmp = Bitmap.createBitmap(resolution.w, resolution.h, Bitmap.Config.ARGB_8888);
				ByteBuffer buffer = ByteBuffer.wrap(snapBmp);

				bmp.copyPixelsFromBuffer(buffer);
				isSnap = false;

				if(savePhoto(bmp)) {
					shotSound();
					bmp.recycle();
					System.gc();
				}

				mSnapCnt++;
			} else {
				snapFlag = false;
				sendMsg2UI(Events.Snap_Done_Event, "", 0);
			}
		}
	}

	/** log task **/
	class LogTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			// Writes the log off the UI thread; onPostExecute on the UI thread then clears logTask
			// and log_buffer.
			saveLog(params[0]);

			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			logTask = null;
			log_buffer = "";
			super.onPostExecute(result);
		}
	}

	/** caller information **/
	class CallOutInfo {
		public String CAM = "";
		public String ACC = "";
		public String PWD = "";
	}

	/** video resolution **/
	private class Resolution {
		/**
		 * Private fields read directly by the outer class, which Java allows for nested classes.
		 */
		private int h;
		private int w;

		public Resolution() {
		}

		public void setWH(int w, int h) {
			this.w = w;
			this.h = h;
		}
	}

	private void postDisconnect(String msg, int arg) {
		// The progress view is hidden before the disconnect view appears; both run in that order
		// on the handler.
		sendMsg2UI(Events.Hide_Progress_Bar_Event, "", 0);
		sendMsg2UI(Events.Show_Disconnect_Event, msg, arg);
	}

	/** parse camera parameters **/
	private void paramsParser(String params) {

		// Updates frame rate, remaining time, battery, name, firmware and resolution from one
		// full-parameter reply, then recomputes the buffered frame interval, e.g. recFPS 10 gives
		// 100 ms.
		ParameterParser.parseAllParam(params);

		recFPS = ParameterParser.getFPS();
		sRemainTime = ParameterParser.getRemainTime();
		sPower = ParameterParser.getPower();
		sCamName = ParameterParser.getCamName();
		sMainFw = ParameterParser.getMainFW();
		isHD = ParameterParser.getResolution() == HD.code;

		/** frame interval of buffered playback **/
		duration = SECOND / recFPS;

		// the siren button is only offered for main firmware 4.3.3
		if(!sMainFw.equals("") && btnSiren.getVisibility() == View.INVISIBLE) {
			// Runs only while the siren button is still invisible; "4.3.3" splits on the literal
			// dot into 4, 3 and 3.
			String[] fwParts = sMainFw.split("\\.");

			int d0 = Integer.valueOf(fwParts[0]);
			int d1 = Integer.valueOf(fwParts[1]);
			int d2 = Integer.valueOf(fwParts[2]);

			if(d0 == 4 && d1 == 3 && d2 == 3) sendMsg2UI(Events.Show_Siren_Button, "", 0);
		}

		// Title and GL view updates happen on the handler, since this runs on the thread that
		// delivered the command.
		sendMsg2UI(GET_PARAMS, "", 0);
		sendMsg2UI(Events.Set_GLView_Event, "", 0);
	}

	private Bitmap getBatteryBitmap(String p) {
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.power0);

		// Levels 0 to 3 pick a battery icon and 4 picks the AC icon; other values keep power0. The
		// result is scaled to the icon size set in infoTextSetup.
		switch (Integer.valueOf(p)) {
			case 0:
				b = BitmapFactory.decodeResource(getResources(), R.drawable.power0);
				break;
			case 1:
				b = BitmapFactory.decodeResource(getResources(), R.drawable.power1);
				break;
			case 2:
				b = BitmapFactory.decodeResource(getResources(), R.drawable.power2);
				break;
			case 3:
				b = BitmapFactory.decodeResource(getResources(), R.drawable.power3);
				break;
			case 4:
				b = BitmapFactory.decodeResource(getResources(), R.drawable.ac);
				break;
		}

		b = Bitmap.createScaledBitmap(b, imgPower.getLayoutParams().width, imgPower.getLayoutParams().height, true);

		return b;
	}
}
