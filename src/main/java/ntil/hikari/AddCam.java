/*
 * Screen for adding a camera: the user types a UID, user name and password, or opens a QR scanner,
 * and a valid entry is saved through PrefManager before returning to MainActivity. Views are found
 * and listeners set once in onCreate. The helper objects are rebuilt in onStart and dropped in
 * onStop, and layout sizes are recomputed from the screen metrics in each onResume. Scanning first
 * asks for the camera permission when the Android version requires it, then launches
 * CaptureActivity.
 */
package ntil.hikari;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialog;
import com.dialog.DialogMgmt;
import com.jwetherell.quick_response_code.CaptureActivity;

import ez.see.R;

import java.util.regex.Pattern;

import ntil.util.BannerLayout;

public class AddCam extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

	/**
	 * Request code matched in onRequestPermissionsResult to recognise the camera permission reply.
	 */
	private final static int REQUEST_PERMISSIONS_REQUEST_CODE = 56;
	private static final String ID_MSG = "Id_Msg";
	private static final String USER_MSG = "User_Msg";
	private static final String PW_MSG = "Pw_Msg";
	private RelativeLayout rl_nav;
	private LinearLayout ll_UID, ll_UName, ll_PW, ll_Scan, ll_Mid;
	private Button btnCancel, btnSave;
	private TextView txtUID, txtUName, txtPW, txtQR;
	private EditText editUID, editPW, editUName;
	private ImageButton btnScan;
	private PrefManager prefMgr;
	private BannerLayout bl;
	private DialogMgmt dialogMgmt;
	/**
	 * Number of fields per stored camera record, read from PrefManager in initData; it sizes the
	 * array built on Save.
	 */
	private int row_num;
	String [] perms = {android.Manifest.permission.CAMERA};
	/**
	 * UID passed in through the launching intent; when it is non-empty, uidSetup copies it into
	 * the UID field.
	 */
	private String strUID = "";

	/**
	 * Set by the first back press and cleared 2 seconds later; a second press while it is set
	 * closes the app.
	 */
	boolean doubleBackToExitPressedOnce = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * 使用setContentView指定要顯示哪個xml
		 */
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_account);

		// === APP運作所需函數要先執行 ===//
		findViews();
		setListener();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the three typed values so they survive recreation, for example on rotation.
		outState.putString(ID_MSG, editUID.getText().toString());
		outState.putString(USER_MSG, editUName.getText().toString());
		outState.putString(PW_MSG, editPW.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onStart and before onResume, so a non-empty strUID written by uidSetup in
		// onResume replaces the restored UID text.
		editUID.setText(savedInstanceState.getString(ID_MSG));
		editUName.setText(savedInstanceState.getString(USER_MSG));
		editPW.setText(savedInstanceState.getString(PW_MSG));

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// === APP運作所需函數要先執行 ===//
		initData();
		// initData runs here rather than in onCreate because releaseObject nulls these objects in
		// onStop; rebuilding them on each start keeps them valid when the activity returns from
		// the background.
		getBundle();
		// === APP 運作所需函數結束 ===//
		super.onStart();
	}

	@Override
	protected void onResume() {
		// === APP運作所需函數要先執行 ===//
		renderUI();
		// === APP 運作所需函數結束 ===//
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// === APP運作所需函數要先執行 ===//
		releaseObject();
		// === APP 運作所需函數結束 ===//
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog creation and preparation are delegated to DialogMgmt, which exists only between
		// onStart and onStop.
		return dialogMgmt.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		dialogMgmt.onPrepareDialog(id, dialog);
	}

	/**
	 * 找到畫面上所有會需要使用到的物件
	 */
	private void findViews() {
		rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);
		ll_UID = (LinearLayout) findViewById(R.id.settings_account_uid_linear);
		ll_UName = (LinearLayout) findViewById(R.id.settings_account_loginid_linear);
		ll_PW = (LinearLayout) findViewById(R.id.settings_account_password_linear);
		ll_Scan = (LinearLayout) findViewById(R.id.add_cam_scan);	
		ll_Mid = (LinearLayout) findViewById(R.id.settings_cam_middle);
		btnCancel = (Button) findViewById(R.id.nav_btn1);
		btnSave = (Button) findViewById(R.id.nav_btn2);
		txtUID = (TextView) findViewById(R.id.settings_account_text_uid);
		editUID = (EditText) findViewById(R.id.settings_account_edittext_uid);
		txtUName = (TextView) findViewById(R.id.settings_account_text_loginid);
		editUName = (EditText) findViewById(R.id.settings_account_edittext_loginid);
		txtPW = (TextView) findViewById(R.id.settings_account_text_password);
		editPW = (EditText) findViewById(R.id.settings_account_edittext_password);
		txtQR = (TextView) findViewById(R.id.add_cam_text_qr);
		btnScan = (ImageButton) findViewById(R.id.add_cam_qr_scan);
	}

	/**
	 * 初始化設定
	 */
	private void initData() {
		bl = new BannerLayout();
		prefMgr = new PrefManager(AddCam.this, getResources().getString(R.string.name_sharepreferences));	// 輔助用
		dialogMgmt = new DialogMgmt(this);
		row_num = prefMgr.getItemCount();

	}
	
	private void getBundle() {
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null) {
			// Defaults to an empty string when the intent has no "UID" extra, so the field is left
			// unchanged.
			strUID = bundle.getString("UID", "");
		}
	}

	/**
	 * 所有按鈕監聽
	 */
	private void setListener() {
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				return2main();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Allows only ASCII letters and digits, with at least one character. For example
				// "user1" matches, while "user_1" and an empty field do not.
				Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
				String UName = editUName.getText().toString();
				String Pw = editPW.getText().toString();
				
				// Assumes the count from PrefManager is at least six, since indices 0 to 5 are
				// filled. The fourth slot holds a fixed "Camera" name, the fifth "false", and the
				// sixth the default location string.
				String [] addItem = new String[row_num];
				addItem[0] = editUID.getText().toString();
				addItem[1] = editUName.getText().toString();
				addItem[2] = editPW.getText().toString();
				addItem[3] = "Camera";
				addItem[4] = Boolean.toString(false);
				addItem[5] = getResources().getString(R.string.def_location);
				// Saves only when the UID is exactly 8 characters and the name and password both
				// pass the pattern, for example "AB12CD34". Otherwise a SAVE_DATA dialog is shown
				// and nothing is stored.
				if(addItem[0].length() == 8 && pattern.matcher(UName).matches() && pattern.matcher(Pw).matches()) {				
					prefMgr.CreateData(addItem);
					return2main();
				} else {
					dialogMgmt.showCustomDialog(CustomDialog.SAVE_DATA,
							3000L, "");
				}
			}
		});
		
		btnScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPermissions();
			}
		});
		
		editUID.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}

	
	/**
	 * 攔截使用者按下手機back鍵的事件，客製化動作
	 */
	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			Func.closeAPP(AddCam.this);
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;

		Toast.makeText(this,
				getResources().getString(R.string.exit_app),
				Toast.LENGTH_SHORT).show();

		// Clears the flag after 2000 ms, so two presses must come within 2 seconds to exit.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}
	
	private void renderUI() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mWidth = dm.widthPixels;
		int mHeight = dm.heightPixels;
		int statusBarHeight = Func.getStatusBarH(this);
		bl.setScreenSz(mWidth, mHeight);
		int top_pix = bl.result_top();
		// The top row height and navigation bar height both come from BannerLayout, scaled to the
		// current screen width and height.
		int nav_pix = bl.result_nav(mWidth);
		
		// Keeps the soft keyboard from opening on its own when the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		navBarSetup(mWidth, nav_pix);
		uidSetup(mWidth, top_pix);
		usernameSetup(mWidth, top_pix);
		pwSetup(mWidth, top_pix);
		scanSetup(mWidth, top_pix);
		midSetup(mWidth, mHeight, statusBarHeight, nav_pix, top_pix);
	}
	
	public void navBarSetup(int w, int n) {
		// Button sizes and font size are derived from the screen width and nav bar height; text
		// sizes are converted from px to dip for setTextSize.
		Pair<Integer,Integer> p = Func.getBtnSz(w, n);
		int sz = Func.getNavFontSz(w);

		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = n;
		btnCancel.setText(getResources().getString(R.string.cancel));
		btnCancel.setTextSize(Func.px2dip(AddCam.this, sz));
		btnCancel.getLayoutParams().width = p.first;
		btnCancel.getLayoutParams().height = p.second;
		btnSave.setText(getResources().getString(R.string.save));
		btnSave.setTextSize(Func.px2dip(AddCam.this, sz));
		btnSave.getLayoutParams().width = p.first;
		btnSave.getLayoutParams().height = p.second;
	}
	
    public void uidSetup(int w, int t){
		ll_UID.getLayoutParams().width = w;
		// Row height is three quarters of the top size, with integer division first. For t=250
		// this gives 62*3=186.
		ll_UID.getLayoutParams().height = (t/4)*3;
		// Label width is about ten times the font size, which is (w/10)*3/8 px. For w=1080 that is
		// 324/8=40 px, so the label is about 400 px; the round trip through dip and back can shift
		// it by rounding.
		txtUID.getLayoutParams().width = Func.dip2px(this, Func.px2dip(this, (w/10) * 3 / 8)) * 10;
		txtUID.setText(getResources().getString(R.string.id));
		txtUID.setTextSize(Func.px2dip(this, w/10 * 3 / 8));
		// The edit box takes the rest of the row, less a 20 px margin. For w=1080 and a 400 px
		// label that is 660 px.
		editUID.getLayoutParams().width = w - txtUID.getLayoutParams().width - 20;
		editUID.getLayoutParams().height = (t/4)*3;
		editUID.setTextSize(Func.px2dip(this, w/10 * 3 / 8));
		if(strUID.length() > 0) {
			editUID.setText(strUID);
		}
	}
    
    public void usernameSetup(int w, int t){
		ll_UName.getLayoutParams().width = w;
		ll_UName.getLayoutParams().height = (t/4)*3;
		txtUName.getLayoutParams().width = Func.dip2px(this, Func.px2dip(this, (w/10) * 3 / 8)) * 10;
		txtUName.setText(getResources().getString(R.string.user_name));
		txtUName.setTextSize(Func.px2dip(this, w/10 * 3 / 8));
		editUName.getLayoutParams().width = w - txtUName.getLayoutParams().width - 20;
		editUName.getLayoutParams().height = (t/4)*3;
		editUName.setTextSize(Func.px2dip(this, w/10 * 3 / 8));
	}
    
    public void pwSetup(int w, int t){
		ll_PW.getLayoutParams().width = w;
		ll_PW.getLayoutParams().height = (t/4)*3;
		txtPW.getLayoutParams().width = Func.dip2px(this, Func.px2dip(this, (w/10) * 3 / 8)) * 10;
		txtPW.setText(getResources().getString(R.string.pwd));
		txtPW.setTextSize(Func.px2dip(this, w/10 * 3 / 8));
		editPW.getLayoutParams().width = w - txtPW.getLayoutParams().width - 20;
		editPW.getLayoutParams().height = (t/4)*3;
		editPW.setTextSize(Func.px2dip(this, w/10 * 3 / 8));
	}
    
    private void scanSetup(int w, int t){
		ll_Scan.getLayoutParams().width = w;
		ll_Scan.getLayoutParams().height = (t/4)*3;
		txtQR.getLayoutParams().width = Func.dip2px(this, Func.px2dip(AddCam.this, (w/10) * 3 / 8)) * 10;
		txtQR.setTextSize(Func.px2dip(this, w/10 * 3 / 8));
		// Keeps the scan button at a 267:96 width-to-height ratio. For a 180 px row, 180*267/96 =
		// 500 px after truncation.
		btnScan.getLayoutParams().width = ll_Scan.getLayoutParams().height * 267 /96;
		btnScan.getLayoutParams().height = ll_Scan.getLayoutParams().height;
	}
    
    public void midSetup(int w, int h, int s, int n, int t){
    	ll_Mid.getLayoutParams().width = w;
    	// The middle area gets whatever height is left after the status bar, nav bar and top row.
    	// For example, 1920-72-168-240 = 1440.
    	ll_Mid.getLayoutParams().height = h - s - n - t;
    }

	private void releaseObject() {
		bl = null;
		prefMgr = null;
		dialogMgmt.dismissCustomDialog();
		dialogMgmt = null;
	}

	/**
	 * setting 在儲存後要回到的畫面
	 */
	public void return2main() {
		// MainActivity is started and this activity is finished, so it does not stay on the back
		// stack.
		Intent main_intent = new Intent(this, MainActivity.class);
		startActivity(main_intent);

		finish();
	}
	
	private void go2Scan() {
		// Starts the scanner 300 ms later through a Handler created on the UI thread.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(AddCam.this, CaptureActivity.class);
				startActivity(intent);
			}
		}, 300);
	}
	
	public void checkPermissions() {
		// Runtime permission checks apply from Android 6.0 (API 23). On older versions the camera
		// permission is granted at install time, so the scanner opens at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
	        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
	        	  // The same request is made whether or not a rationale is suggested; the answer
	        	  // arrives in onRequestPermissionsResult.
	        	  if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
	        		  ActivityCompat.requestPermissions(this, perms, REQUEST_PERMISSIONS_REQUEST_CODE);
	              } else {
	            	  ActivityCompat.requestPermissions(this, perms, REQUEST_PERMISSIONS_REQUEST_CODE);
	              }
	        } else {
	        	go2Scan();
	        }
	    }else{
	    	go2Scan();
	    }
    }
	
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_REQUEST_CODE:
                // perms holds only CAMERA, so only the first result is checked; a denial or an
                // empty, cancelled result leaves the screen as it is.
                if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	go2Scan();
                }
                break;
            default:
                break;
        }
    }
}
