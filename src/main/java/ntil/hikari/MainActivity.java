/*
 * Shows the cameras saved in shared preferences as a list, and routes row taps, config and delete
 * events, and menu choices to other screens. Row events from MainAdapter_New arrive as Messages on
 * handler. In each entry, the first character of the first field picks the viewer ('1' or '2').
 * While the activity is visible, a background thread sends status queries to type-'2' cameras that
 * are not yet online; c2CListener marks replies with mode "01" as online in
 * CamOnlineStatus.onlineIDs and refreshes the list on the UI thread. onStart rebuilds the list
 * before onResume starts that poller, and onStop stops it and clears the online set; separately,
 * an FCM registration broadcast triggers per-camera notification enabling.
 */
package ntil.hikari;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.Talitor_Command;
import com.dialog.CustomDialog;
import com.dialog.DialogMgmt;
import com.jalnelin.GetTokenIntentService;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.ProtocolChannel;
import com.norvevia.c2c.StringCommand;
import com.cynonix.HDViewer;
import com.cynonix.M15Viewer;
import com.lanvinix.RemoteConfig;
import com.zennora.WiFiSetup;
import com.zennora.WiFiTool;

import ez.see.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ntil.application.CamOnlineStatus;
import ntil.application.NtilApplication;

public class MainActivity extends ListActivity implements DialogMgmt.SelectDialogListener {

	static final String TAG = "MainActivity";

	/**
	 * Extra message codes for handler. They share one switch with the RowEvent codes, so equal
	 * values would be duplicate case labels and would not compile.
	 */
	static final int NO_NETWORK = 11;
	static final int NTILGETFAIL = 15;

	/**
	 * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
	 */
	static final int PERM_WRITE_STORAGE = 100;

	static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	RelativeLayout rl_nav;
	LinearLayout ll_Mid;
	Button btnAdd, btnMenu;
	private PrefManager prefMgr;				// 存在 SharePreferences 的裝置資料管理
	private NtilRegPrefMgr ntilPref;			// 存在 SharePreferences 的初次登入時所需相關資訊
	private WiFiTool wifiTool;		// Wifi 工具
	private MainAdapter_New mAdpt_new;			// 展示資料的 ListView 之 adapter

	/**
	 * Filled by RefreshListView with every readable entry, while hdList keeps the same array
	 * objects for type-'2' entries only; releaseObject sets both to null.
	 */
	ArrayList<String[]> allList;

	private DialogMgmt dialogMgmt;
	Toast closeToast;
	Thread checkThread;

	Dialog altDialog;
	TextView txtAltContent;

	// 存放所有跟手機連線的 camera(720P)
	ArrayList<String[]> hdList;

	/**
	 * Screen size in pixels from Func.getWH. It drives the nav bar, the middle area and the dialog
	 * sizes.
	 */
	int mWidth, mHeight;

	String[] perms = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	// Application Layer
	private NtilApplication ntilApp = null;

	/**
	 * Passed unchanged as "NetworkType" to M15Viewer; no code here assigns another value.
	 */
	String netType = "0";

	/**
	 * Also read from the poller thread and from c2CListener callbacks, which stop work once it is
	 * true.
	 */
	boolean isStopped;		// 紀錄是否離開 Activity
	boolean doubleBackToExitPressedOnce = false;
	private boolean isOpeningViewer;				// 防手殘

	/**
	 * Registered in initData and unregistered in onDestroy. Only the REGISTRATION_COMPLETE action
	 * starts NotificationTask, which does its network calls off the UI thread.
	 */
	private final BroadcastReceiver mFCMReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getResources().getString(R.string.REGISTRATION_COMPLETE).equals(intent.getAction())) {
				// gcm successfully registered
				new NotificationTask().execute();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// 使用無標題的主題
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView adds content, so this order has
		// to stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_new);
		// findViews must run before setListener, which attaches click listeners to the buttons it
		// finds.
		findViews();
		initData();
		setListener();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		isStopped = false;
		// Rebuilding on every start picks up entries added or deleted on other screens. The
		// listener is added again here because each navigation path removes it before leaving.
		RefreshListView();
		ntilApp.addC2CListener(c2CListener);
		setListAdapter(mAdpt_new);
		
		getMsgFromGCM();

		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onStart has filled hdList, so the poller started next sees the current
		// devices.
		renderUI();
		startCheckThread();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}
	
	@Override
	protected void onStop () {
		super.onStop();
		// The polling loop in runCheckOnline ends through this flag or when stopCheckThread
		// interrupts it.
		isStopped = true;
		isOpeningViewer = false;
			
		// The return value is unused; onlineIDs is reached statically. Clearing it makes the next
		// poll after onResume query every type-'2' camera again.
		CamOnlineStatus.getInstance();
		CamOnlineStatus.onlineIDs.clear();
		
		stopCheckThread();
	}

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is ignored so teardown continues.
			unregisterReceiver(mFCMReceiver);
		} catch (IllegalArgumentException e) {
		}
		// After releaseObject, late callbacks find hdList and mAdpt_new null, and c2CListener
		// returns early.
		ntilApp.removeC2CListener(c2CListener);
		releaseObject();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A first press arms a 2-second window and shows the exit toast. A second press inside
		// that window closes the app through Func.closeAPP and then runs the default back
		// handling.
		if (doubleBackToExitPressedOnce) {

			if (closeToast != null) {
				closeToast.cancel();
				closeToast = null;
			}

			Func.closeAPP(this);
			super.onBackPressed();
		} else {
			doubleBackToExitPressedOnce = true;
			if (closeToast == null) {
				closeToast = Toast.makeText(this, getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT);
				closeToast.show();
			}
			// The no-argument Handler binds to the calling UI thread. The runnable disarms the
			// window after 2000 ms and drops the toast reference without cancelling it, so the
			// toast ends on its own timeout.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
					if (closeToast != null) {
						closeToast = null;
					}
				}
			}, 2000);
		}
	}

	/*
	 * 以下是 ListView 之相關 View 宣告及初始化（實作）
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		// Runs on the UI thread. msg.arg1 carries the row position for RowEvent messages, and
		// returning true marks every message as handled.
		@Override
		public boolean handleMessage(Message msg) {

			String[] item;

			switch (msg.what) {

			case RowEvent.SINGLE_CLICK: // 開啟視訊畫面(位於 DevicePanel 之 view)

				// isOpeningViewer blocks repeated taps from opening more than one viewer. It is reset
				// only in onStop.
				if (!isOpeningViewer) {
					isOpeningViewer = true;
					// Entries are "<s>"-separated. Field [0] is the device ID, [1] the account and
					// [2] the password, as passed to the viewers; for example "2ABC<s>u<s>p"
					// splits to {"2ABC","u","p"}.
					item = ((String) mAdpt_new.getItem(msg.arg1)).split("<s>");

					if ((item == null) || (item.length == 0)) {
						return true; // 很重要的處理，因為前頭的使用者資料有可能會是空的！！
					}

					// A leading '1' opens M15Viewer and a leading '2' opens HDViewer. Both paths
					// call finish(), so this activity ends.
					if (item[0].charAt(0) == '1') {
						// 開啟 M15Viewer
						go2M15Viewer(item);
						ntilApp.removeC2CListener(c2CListener);
						break;

					} else if (item[0].charAt(0) == '2') {

						// 開啟 HDViewer
						ntilApp.removeC2CListener(c2CListener);
						go2HDViewer(item);
						
						// If the stored notification text contains this camera's ID, it is marked
						// read and the blinking row set by getMsgFromGCM stops.
						if (prefMgr.getNotificationMsg().contains(item[0])) {
							prefMgr.setReaded();
							mAdpt_new.stopBlinking();
						}

						break;
					}
				}
				break;
			case RowEvent.CONFIG_CLICK: // 開啟遠端組態設定 View
				// Only the device ID is forwarded to RemoteConfig; the listener is removed before
				// leaving, as on the viewer paths.
				item = ((String) mAdpt_new.getItem(msg.arg1)).split("<s>");

				if ((item == null) || (item.length == 0))
					return true;

				ntilApp.removeC2CListener(c2CListener);
				// 開啟遠端組態設定Activity
				remoteConfig(item);

				break;

			case RowEvent.DELETE_CLICK: // 刪除裝置

				// DeleteAccounts takes an array of positions plus its count. Here it is a single
				// position.
				int[] pos = new int[1];
				// 找出點選到的之位置
				pos[0] = msg.arg1;

				// 從容器刪除該項目
				prefMgr.DeleteAccounts(pos, pos.length);

				// The adapter still holds the old rows here, because it is rebuilt only by
				// RefreshListView below. So this reads the deleted entry's data even though
				// preferences already dropped it.
				String[] temp = mAdpt_new.getItem(msg.arg1).toString().split("<s>");
				if ((temp == null) || (temp.length == 0))
					return true;

				// 如果資料不為空，就直接把device ID 取出來
				CamOnlineStatus.getInstance();
				if (CamOnlineStatus.onlineIDs.contains(temp[0])) {
					CamOnlineStatus.getInstance();
					CamOnlineStatus.onlineIDs.remove(temp[0]);
				}

				// 刪除推播通知
				if (temp[0].substring(0, 1).equals("2")) {
					String[] strings = new String[2];
					strings[0] = temp[0];
					strings[1] = temp[4];

					new CancelNotificationTask().execute(strings);
				}

				// Rebuilds adapter, allList and hdList from the updated preferences before
				// redrawing.
				RefreshListView();
				mAdpt_new.notifyDataSetChanged();

				break;
				
			case NO_NETWORK: // 沒有連線
				dialogMgmt.showCustomDialog(CustomDialog.NETWORK, 3000L, "");
				break;

				case NTILGETFAIL:
				showAlert(getResources().getString(R.string.register_app_fail));
				break;
			}
			return true;
		}

	});

	/**
	 * Runs on checkThread with its own PrefManager. It keeps only type-'2' entries, waits in 500
	 * ms steps until ntilApp is set, then every 10 s sends CMD_GET_STATUS to each camera not yet
	 * online, 200 ms apart. With no type-'2' entries it ends at once.
	 */
	Runnable runCheckOnline = new Runnable() {
		
		@Override
		public void run() {
			
			PrefManager pm = new PrefManager(MainActivity.this, getResources().getString(R.string.name_sharepreferences));
			
			String[] data_str;      //讀取用的暫存值
			int num;                //SharedPreferences裡面有幾筆資料
			
			// 裝720P的ArrayList
			ArrayList<String[]> list = new ArrayList<>();

			num = pm.Count();
			
			for (int i = 0; i < num; i++) {
				// Each buffer holds getItemCount fields. ReadData fills it, and entries it reports
				// as unreadable are skipped.
				data_str = new String[pm.getItemCount()];
				if (pm.ReadData(i, data_str))
				{
					if (data_str[0].substring(0, 1).equals("2")) {
						list.add(data_str);
					}
				}
			}
			
			if (list.size() != 0) {

				while (!isStopped) {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException  ignored) {
						return;
					}

					if (ntilApp != null)
						break;
				}

				while (!isStopped && list != null) {

					int onlines, hdSz;
					CamOnlineStatus.getInstance();
					onlines = CamOnlineStatus.onlineIDs.size();
					hdSz = list.size();

					// Ends once the online set is as large as the camera list; for example, 3
					// type-'2' cameras and 3 online IDs stops polling. Only the sizes are
					// compared.
					if (onlines == hdSz) return;

					for (int i = 0; i < hdSz; i++) {
						if (isStopped) return;
						if (!CamOnlineStatus.onlineIDs.contains(list.get(i)[0])) {
							if (list.get(i) == null) return;
							// The peer address is the device ID plus "@talitor.norvevia.net", and
							// fields [1] and [2] supply the account and password.
							ntilApp.CPlatformSendProtocolCommand(list.get(i)[0] + "@talitor.norvevia.net",
									list.get(i)[1], list.get(i)[2], Talitor_Command.CMD_GET_STATUS );
							try {
								Thread.sleep(200);
							}
							catch (InterruptedException  ignored) {
								return;
							}
						}
					}
					try {
						Thread.sleep(10000);
					}
					catch (InterruptedException ignored) {
						return;
					}
				}
			}
		}
	};

	/**
	 * Posted through handler from c2CListener so that notifyDataSetChanged runs on the UI thread.
	 */
	Runnable runShowOnline = new Runnable() {
		@Override
		public void run() {

			if (mAdpt_new != null) {
				mAdpt_new.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Receives replies from the platform. Only StringCommand on a ProtocolChannel is handled; the
	 * other callbacks ignore their input.
	 */
	private C2CListener c2CListener = new C2CListener() {

		@Override
		protected void receiveMessage(C2CEvent event) {
			event.getLine();
		}

		@Override
		protected void receiveCommand(C2CChannel channel, C2CCommand command) {
			String pid, uid, strCmd;

			if (channel instanceof ProtocolChannel && command instanceof StringCommand) {
				pid = ((ProtocolChannel) channel).getPeerId();
				strCmd = ((StringCommand) command).getCommand();
			}
			else
				return;

			// Replies after onStop or after releaseObject are dropped. Past this point, only
			// status replies whose two characters right after the CMD_GET_STATUS text are "01" go
			// on, so the reply is expected to start with that command.
			if (isStopped || hdList == null || mAdpt_new == null)
				return;

			// 令從Device 傳回來的東西判別
			if (!strCmd.contains(Talitor_Command.CMD_GET_STATUS))
				return;

			// 只抓出 mode 的狀況（01）
			if (strCmd.substring(Talitor_Command.CMD_GET_STATUS.length(), Talitor_Command.CMD_GET_STATUS.length() + 2)
			.equals("01")) {

				// The first 8 characters of the peer ID are taken as the device ID, the same
				// length getMsgFromGCM takes from the notification text.
				uid = pid.substring(0, 8);		// talitor device id 只去除 webacc 的部分

				// Only IDs found in hdList are marked. Each ID is added once, and the first newly
				// added one posts a single refresh and returns.
				for (String[] s : hdList) {

					if (s[0].equals(uid)) {

						CamOnlineStatus.getInstance();

						if (!CamOnlineStatus.onlineIDs.contains(uid)) {
							CamOnlineStatus.getInstance();
							CamOnlineStatus.onlineIDs.add(uid);
							// 讓畫面 update
							synchronized (this) {
								handler.post(runShowOnline);
								return;
							}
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

	private void findViews() {
		rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);
		ll_Mid = (LinearLayout) findViewById(R.id.main_new_middle);
		btnAdd = (Button) findViewById(R.id.nav_btn1);
		btnMenu = (Button) findViewById(R.id.nav_btn2);
	}

	private void initData() {

		// 取得 Application Layer
		ntilApp = (NtilApplication) getApplicationContext();
		prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));
		ntilPref = new NtilRegPrefMgr(this, getResources().getString(R.string.app_sharepreferences));

		dialogMgmt = new DialogMgmt(this);
		wifiTool = new WiFiTool(this);

		allList = new ArrayList<>();
		hdList = new ArrayList<>();

		isOpeningViewer = false;
		// The adapter gets handler, so row taps come back as Messages to handleMessage.
		mAdpt_new = new MainAdapter_New(this, handler);

		// 取得螢幕尺寸
		Pair p = Func.getWH(this);
		mWidth = (Integer) p.first;
		mHeight = (Integer) p.second;
		// The adapter receives the screen size, presumably to size its rows.
		mAdpt_new.getDeviceSize(this, mWidth, mHeight);

		// 註冊 FCM broadcast 事件
		registerReceiver(mFCMReceiver, new IntentFilter(getResources().getString(R.string.REGISTRATION_COMPLETE)));

		// Start IntentService to register this application with FCM.
		Intent intent = new Intent(this, GetTokenIntentService.class);
		startService(intent);

		// 6.0 以上才做詢問(file read/write)
		checkPermission();
	}

	private void setListener() {
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Add button opens AddCam and finishes this activity; onStart of a new
				// instance adds the listener again.
				Intent intent = new Intent(MainActivity.this, AddCam.class);
				startActivity(intent);
				ntilApp.removeC2CListener(c2CListener);
				finish();
			}
		});

		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The chosen index comes back through onFinishSelectDialog.
				dialogMgmt.showSelectDialog(Func.getStringArray(MainActivity.this, R.array.menu_items));
			}
		});
	}

	private void renderUI() {
		int status_bar_h, nav_h;

		// 取得狀態列高度
		status_bar_h = Func.getStatusBarH(this);
		// 底部導覽列高度
		nav_h = mWidth * 88 / 640;

		navSetup(mWidth, nav_h);		// 設定導覽列的部分
		// For example, a 1920 px screen with a 72 px status bar and a 148 px nav bar gives the
		// middle area 1920-72-148 = 1700 px.
		midSetup(mWidth, mHeight, status_bar_h, nav_h);
	}

	// 設定 NavBar
	public void navSetup(int w, int h) {

		// Button size comes from Func.getBtnSz, and the font size is given in pixels and converted
		// with px2dip for setTextSize.
		int sz;
		Pair p = Func.getBtnSz(w, h);
		sz = Func.getNavFontSz(w);

		// findViews normally sets these; the lookups cover a field that is still null.
		if (rl_nav == null)
			rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);
		if (btnAdd == null)
			btnAdd = (Button) findViewById(R.id.nav_btn1);
		if (btnMenu == null)
			btnMenu = (Button) findViewById(R.id.nav_btn2);

		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = h;

		btnAdd.setText(getResources().getString(R.string.add));
		btnAdd.getLayoutParams().width = (Integer) p.first;
		btnAdd.getLayoutParams().height = (Integer) p.second;
		btnAdd.setTextSize(Func.px2dip(MainActivity.this, sz));

		btnMenu.setText(getResources().getString(R.string.menu));
		btnMenu.getLayoutParams().width = (Integer) p.first;
		btnMenu.getLayoutParams().height = (Integer) p.second;
		btnMenu.setTextSize(Func.px2dip(MainActivity.this, sz));
	}	

	// 設定中間區域
	public void midSetup(int w, int h, int s, int n) {

		// The middle area takes the full width and whatever height is left after the status bar
		// and the nav bar.
		int y;

		if (ll_Mid == null)
			ll_Mid = (LinearLayout) findViewById(R.id.main_new_middle);

		ll_Mid.getLayoutParams().width = w;
		// h = 螢幕高度 - 狀態列高度 - 導覽列高度
		y = h - s - n;
		ll_Mid.getLayoutParams().height = y;
	}

	// 取得 GCM 的 notification
	private void getMsgFromGCM() {

		// When the stored notification is unread, its first 8 characters are taken as the ID of
		// the row to blink, so the message must be at least 8 characters long.
		if (prefMgr != null && !prefMgr.getReaded()) {
			mAdpt_new.setBlinkingID(prefMgr.getNotificationMsg().substring(0, 8));
		}
	}

	// 顯示 Device
	private void RefreshListView() {
		if (allList == null)
			allList = new ArrayList<>();

		if (hdList == null)
			hdList = new ArrayList<>();

		String[] data_str;      //讀取用的暫存值
		int num;                //SharedPreferences裡面有幾筆資料

		if (prefMgr == null)
			prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));
		if (mAdpt_new == null)
			mAdpt_new = new MainAdapter_New(this, handler);

		// The number of fields per entry, used to size each read buffer.
		final int row_num = prefMgr.getItemCount();
		// Locks hdList while the adapter and both lists are cleared and refilled. The three share
		// the same array objects.
		synchronized (hdList) {
			mAdpt_new.removeAll();
			allList.clear();
			hdList.clear();
			
			num = prefMgr.Count();

			for (int i = 0; i < num; i++) {
				data_str = new String[row_num];
				if (prefMgr.ReadData(i, data_str)) {

					mAdpt_new.addItem(data_str);
					allList.add(data_str);

					// 只 add devices type 是 high dpi
					if (data_str[0].substring(0, 1).equals("2")) {
						hdList.add(data_str);
					}
				}
			}
		}
	}

	private void showAlert(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setNegativeButton(Func.getString(this, R.string.ok) ,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void createLogFile() {
		// Runs on its own thread. It creates the EZ-SEE folder and empty log.txt and AltLog.txt
		// files on external storage when missing, and ignores creation failures.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 創建 Log 檔案
				File ezseeFld = new File(Environment.getExternalStorageDirectory(), "EZ-SEE");
				File logFile = new File(ezseeFld.getPath() + "/log.txt");
				File altFile = new File(ezseeFld.getPath() + "/AltLog.txt");

				if (!ezseeFld.exists())
					ezseeFld.mkdir();

				if (!logFile.exists()) {
					try {
						logFile.createNewFile();
					} catch (IOException e) {
					}
				}

				if (!altFile.exists()) {
					try {
						altFile.createNewFile();
					} catch (IOException e) {
					}
				}
			}
		}).start();
	}

	// 釋放物件
	private void releaseObject() {
		// The custom dialog is dismissed before its manager is dropped.
		prefMgr = null;
		ntilPref = null;
		wifiTool = null;
		mAdpt_new = null;
		allList = null;
		hdList = null;
		if (dialogMgmt != null) {
			dialogMgmt.dismissCustomDialog();
		}
		dialogMgmt = null;
	}

	// Navigate to M15Viewer
	private void go2M15Viewer(String[] item) {
		// Server settings come from string resources, and the camera ID, account and password from
		// fields 0-2. Integer.valueOf throws NumberFormatException if the port or profile resource
		// is not numeric.
		Intent intent = new Intent();
		intent.setClass(this, M15Viewer.class);

		Bundle bundle = new Bundle();
		bundle.putString("WebACC", getResources().getString(R.string.web_account));
		bundle.putString("WebPW", getResources().getString(R.string.web_account_pw));
		bundle.putString("ServerURL", getResources().getString(R.string.sip_server_name));
		bundle.putString("ProxyURL", getResources().getString(R.string.sip_server_ip));

		bundle.putString("CamID", item[0]);
		bundle.putString("ACC", item[1]);
		bundle.putString("PW", item[2]);
		bundle.putString("NetworkType", netType);
		bundle.putString("Pics", prefMgr.ReadSnapPics());

		bundle.putInt("ProxyPort", Integer.valueOf(getResources().getString(R.string.sip_server_port)));
		bundle.putInt("WriteLogLevel", 0);
		bundle.putInt("Profile", Integer.valueOf(getResources().getString(R.string.profile_num)));
		bundle.putInt("Intranet", 0);

		intent.putExtras(bundle);
		startActivity(intent);

		finish();
	}

	/**
	 * "FromQR" is set to "N" because this path starts from a saved list entry. finish() ends this
	 * activity after the viewer starts.
	 */
	private void go2HDViewer(String[] item) {

		Intent i = new Intent();
		i.setClass(this, HDViewer.class);

		Bundle bundle = new Bundle();
		bundle.putString("CameraID", item[0]);
		bundle.putString("Account", item[1]);
		bundle.putString("Password", item[2]);
		bundle.putString("FromQR", "N");	// Not From QR CODE

		i.putExtras(bundle);
		startActivity(i);
		finish();
	}

	// 開啟遠端組態設定
	private void remoteConfig(String[] item) {
		Intent intent = new Intent();
		intent.setClass(this, RemoteConfig.class);

		Bundle bundle = new Bundle();
		bundle.putString("CameraID", item[0]);

		intent.putExtras(bundle);

		startActivity(intent);

		finish();

	}

	/**
	 * Starts WiFiSetup for the chosen camera; it is reached only when the phone's current SSID
	 * contains that camera's ID.
	 */
	private void wifiSetting(String[] item) {

		Intent intent_w = new Intent();
		intent_w.setClass(this, WiFiSetup.class);

		Bundle bundle = new Bundle();
		bundle.putString("CameraID", item[0]);
		bundle.putString("Account", item[1]);
		bundle.putString("Password", item[2]);
		intent_w.putExtras(bundle);

		startActivity(intent_w);
		finish();
	}

	/**
	 * getRegId depends on ntilPref and ntilApp, so it only works before releaseObject.
	 */
	public String getRegId() {
		return ntilPref.ntilGetRegId(ntilApp.getC2CHandle());
	}

	// WiFi 設定部分
	public void show720PListDialog(ArrayList<String[]> cams, final int type) {

		// 篩掉空值
		final List<String[]> cam = new ArrayList<>();
		// Entries whose first field is null are left out. The same index then addresses both cam
		// and the adapter rows.
		for (int i = 0; i < cams.size(); i++) {

			if (cams.get(i)[0] != null) {
				if (cams.get(i).length > 0)
					cam.add(cams.get(i));
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_device));

		// Create an ArrayAdapter that can contain your data files
		final ArrayAdapter<String> arrayAdapter;
		arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);

		for (int i = 0; i < cam.size(); i++) {
			// Labels read "ID: field3"; field 3 is shown as the label text.
			arrayAdapter.add(String.format("%s: %s", cam.get(i)[0], cam.get(i)[3]));
		}
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[] temp;
				switch (type) {
				case MenuList.WIFISET:
					// WiFi Setting
					temp = arrayAdapter.getItem(which).split(":");

					// 判斷已選定之 device 是否當前 Wifi SSID
					if (!wifiTool.getCurrentSsid().contains(temp[0])) {
						
						showAlert(Func.getString(MainActivity.this, R.string.cnct_to_cam));
					} else {
						// 已經連線到該 ssid
						// Show WiFi Setting page
						wifiSetting(cam.get(which));
						ntilApp.removeC2CListener(c2CListener);
					}
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void showAlertRecordDialog() {

		int dlgW, dlgH;
		int navH, btnW, btnH, sz;
		
		// For a 1080x1920 screen: dialog 810x1536, navH 128, btnW 135, btnH 135*10/16 = 84, and
		// button text 84/3 = 28 px.
		dlgW = mWidth * 3 / 4;
		dlgH = mHeight * 4 / 5;
		navH = dlgH / 12;
		btnW = dlgW / 6;
		btnH = (btnW * 10) / 16;
	
		altDialog = new Dialog(this);
		altDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		altDialog.setContentView(R.layout.intruder_alarm_record_dialog);
		
		Window dialogWindow = altDialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setLayout(dlgW, dlgH);
	
		TextView txtTitle = (TextView) altDialog.findViewById(R.id.alarm_record_title);
		Button btnExit = (Button) altDialog.findViewById(R.id.alarm_record_btn_exit);
		Button btnClr = (Button) altDialog.findViewById(R.id.alarm_record_btn_clear);
		TextView txtTable1 = (TextView) altDialog.findViewById(R.id.alarm_record_txt_table1);
		TextView txtTable2 = (TextView) altDialog.findViewById(R.id.alarm_record_txt_table2);
		txtAltContent = (TextView) altDialog.findViewById(R.id.alarm_record_txt_content);
	
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btnW, btnH);
		// Exit button
		sz = btnH / 3;
		btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		btnExit.setTextColor(Color.WHITE);
		btnExit.setLayoutParams(lp);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// close page
				txtAltContent.setText("");
				altDialog.dismiss();
			}
		});

		// Clear button
		sz = btnH / 3;
		btnClr.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		btnClr.setTextColor(Color.WHITE);
		btnClr.setLayoutParams(lp);
		btnClr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// close page
				txtAltContent.setText("");

				// Clear log file
				clearAltLog();
				altDialog.dismiss();
			}
		});

		// The title gets the width left after both buttons plus 50 px; with the numbers above that
		// is 810-(270+50) = 490.
		lp = new LinearLayout.LayoutParams(dlgW - (btnW * 2 + 50), navH);
		sz = navH / 2;
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		txtTitle.setGravity(Gravity.CENTER);
		txtTitle.setLayoutParams(lp);
	
		lp = new LinearLayout.LayoutParams(dlgW / 2, navH);
		sz = navH / 3;
		txtTable1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		txtTable1.setLayoutParams(lp);

		txtTable2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		txtTable2.setLayoutParams(lp);
	
		txtAltContent.getLayoutParams().width = dlgW;
		txtAltContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		txtAltContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));
		txtAltContent.setTextColor(Color.BLACK);
		txtAltContent.setMovementMethod(new ScrollingMovementMethod());
	
		// i starts at 1 and increases after each line, so the break after i passes 25 stops the
		// read after 25 lines.
		int i = 1;
		StringBuilder text = new StringBuilder();
		try {
			File f = new File(Environment.getExternalStorageDirectory(), "EZ-SEE");
			if (f.exists()) {
				File altFile = new File(f.getPath() + "/AltLog.txt");
				if (altFile.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(altFile));
					String line;
	
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
	
						i++;
						if (i > 25) break;
					}
					br.close();
				}
			}
		} catch (IOException ignore) {
		}		
		
		txtAltContent.setText(text);
		altDialog.show();		
	}

	// Clear AltLog file
	private void clearAltLog() {
		// A FileWriter that does not append truncates the file, so writing "" empties AltLog.txt.
		try {
			File f = new File(Environment.getExternalStorageDirectory(), "EZ-SEE");
			if (f.exists()) {
				File altFile = new File(f.getPath() + "/AltLog.txt");
				if (altFile.exists()) {
					FileWriter fw = new FileWriter(altFile);
					fw.write("");
					fw.flush();
					fw.close();
				}
			}
		}
		catch (IOException ignored) {
		}
	}

	// Show about over layout dialog
	public void showAboutDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AboutDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		View view = getLayoutInflater().inflate(R.layout.about_dialog, null);
		ImageView img = (ImageView) view.findViewById(R.id.about_img);
		TextView txt = (TextView) view.findViewById(R.id.about_txt);
		int sz;
		int dlgW, dlgH;
		int imgSz;

		dlgW = mWidth * 2 / 3;
		// For a 1080 px width, the dialog is 720 px wide and 720*113/243 = 334 px high; the image
		// is 167 px and the text 334/9 = 37 px.
		dlgH = dlgW * 113 / 243;
		imgSz = dlgH / 2;

		// imageView
		img.getLayoutParams().width = imgSz;
		img.getLayoutParams().height = imgSz;

		// TextView
		txt.getLayoutParams().height = dlgH;
		txt.getLayoutParams().width = dlgW - imgSz;
		sz = dlgH / 9;
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, sz));

		String app_id = getRegId();
		int id_len = app_id.length();
		int postfix_len = getResources().getString(R.string.TALITOR_UID_POSTFIX).length();

		// The postfix length is cut from the end of the registration ID only when the ID is
		// longer. Only the lengths are compared, not the characters.
		if (id_len > postfix_len) {
			app_id = app_id.substring(0, id_len - postfix_len);
		}

		try {
			txt.setText(Func.getString(MainActivity.this, R.string.version)
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n" +
					Func.getString(MainActivity.this, R.string.app_id) +
					app_id);

		} catch (PackageManager.NameNotFoundException e) {
		}

		builder.setView(view);
		final AlertDialog aboutDialog = builder.create();
		aboutDialog.getWindow().setLayout(dlgW, dlgH);
		aboutDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		aboutDialog.setCanceledOnTouchOutside(true);
		aboutDialog.show();
	}

	// start checking online info thread
	private void startCheckThread() {

		// Any earlier poller is interrupted first, so at most one checkThread is referenced at a
		// time.
		stopCheckThread();
		checkThread = new Thread(runCheckOnline);
		checkThread.start();
	}

	// stop checking online info thread
	private void stopCheckThread() {

		if (checkThread != null) {
			// Interrupting ends the poller at its next sleep. It also ends when isStopped is set or
			// all devices are online.
			if (!checkThread.isInterrupted())
				checkThread.interrupt();
			// The field is cleared at once; the interrupted thread ends by itself.
			checkThread = null;
		}
	}

	// 檢查權限問題
	private void checkPermission() {
		// Runtime permission checks exist only from Android M on; older versions got the
		// permission at install and create the log files directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				// 沒有權限，向使用者請求
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// When a rationale should be shown, no request is made and no log files are
					// created on this start.
					ActivityCompat.requestPermissions(this, perms, PERM_WRITE_STORAGE);
				}
			}
			else {
				createLogFile();
			}
		}
		else {
			createLogFile();
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		switch (requestCode) {
			case PERM_WRITE_STORAGE:

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted !
					createLogFile();

				}
				break;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onFinishSelectDialog(int which) {

		// Choosing Params removes the listener and finishes. The WiFi option needs Wi-Fi on, a
		// known SSID and at least one type-'2' camera; the alarm record needs at least one such
		// camera.
		switch (which) {
			case MenuList.PARAMS:
				// 開啟一般設定頁面
				ntilApp.removeC2CListener(c2CListener);

				Intent intent = new Intent();
				intent.setClass(this, Params.class);
				startActivity(intent);
				finish();
				break;
			case MenuList.WIFISET:

				if (wifiTool.isWifiEnable() && wifiTool.getCurrentSsid() != null && hdList.size() > 0 )  {

					show720PListDialog(hdList, MenuList.WIFISET);
				}
				break;
			case MenuList.ALMREC:

				if (hdList.size() > 0) {
					showAlertRecordDialog();
				}
				break;
			case MenuList.ABOUT:
				showAboutDialog();
				break;
			default:
				break;
		}
	}

	class CancelNotificationTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... strings) {

			if (ntilApp != null) {
				// strings[0] is the device ID and strings[1] the stored notification flag.
				// Boolean.valueOf treats any text other than "true", in any letter case, as false.
				if (Boolean.valueOf(strings[1]))
					ntilApp.CPlatformSetNotification(strings[0] + "@talitor.norvevia.net", 0);
			}
			return null;
		}
	}

	class NotificationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			int count = 0;
			// Runs on a background thread after FCM registration. It reads entries with its own
			// PrefManager and enables notifications with value 1 for each type-'2' camera whose
			// field [4] is "true", 300 ms apart.
			PrefManager pm = new PrefManager(MainActivity.this, getResources().getString(R.string.name_sharepreferences));
			ArrayList<String[]> list = new ArrayList<>();
			int num;

			num = pm.Count();

			for (int i = 0; i < num; i++) {
				String[] data_str = new String[pm.getItemCount()];
				if (pm.ReadData(i, data_str)) {
					if (data_str[0].substring(0, 1).equals("2")) {
						list.add(data_str);
					}
				}
			}

			// With no type-'2' entries, it sleeps 300 ms up to three times without reading again,
			// then goes on.
			while (list.size() == 0) {

				try {
					Thread.sleep(300);
				}
				catch (InterruptedException ignored) {
				}

				count++;

				if (count > 2) {
					break;
				}
			}

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length >= 4) {
					if (list.get(i)[4].equals("true")) {
						String camID = list.get(i)[0] + "@talitor.norvevia.net";
						ntilApp.CPlatformSetNotification(camID, 1);

						try {
							Thread.sleep(300);
						}
						catch (InterruptedException ignored) {
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The background work has already finished, so cancel(true) here does not stop any
			// pending calls.
			cancel(true);
			super.onPostExecute(aVoid);
		}
	}
}
