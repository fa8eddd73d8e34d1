/*
 * Activity that edits two stored settings: an emergency phone number and a snapshot count between
 * 1 and 5. onCreate finds the views, creates the helpers and attaches the listeners in that order,
 * and the listeners use both views and helpers. Each onResume sizes the bar and the text from the
 * screen width and reloads both saved values into the fields. Save stores the phone number, then
 * checks the count before returning to MainActivity. Cancel returns without saving.
 */
package ntil.hikari;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.DialogMgmt;

import ez.see.R;

import ntil.util.BannerLayout;

public class Params extends Activity {
	/**
	 * Set by the first back press and cleared by a Runnable 2 s later.
	 */
	boolean doubleBackToExitPressedOnce = false;

	BannerLayout bl;
	PrefManager prefMgr;
	DialogMgmt dialogMgmt;

	RelativeLayout rl_nav;
	TextView txtPhone, txtSnap, txtSnap2;
	EditText editPhone, editSnap;
	Button btnCancel, btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.params);

		findViews();

		initData();

		setListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, which replaces any unsaved text in the fields with the stored
		// values.
		renderUI();
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseObject();
	}

	private void findViews() {

		rl_nav = (RelativeLayout) findViewById(R.id.nav_bar);
		txtPhone = (TextView) findViewById(R.id.params_text_p);
		txtSnap = (TextView) findViewById(R.id.params_text_s);
		txtSnap2 = (TextView) findViewById(R.id.params_text_s2);
		editPhone = (EditText) findViewById(R.id.params_edit_p);
		editSnap = (EditText) findViewById(R.id.params_edit_s);
		btnCancel = (Button) findViewById(R.id.nav_btn1);
		btnSave = (Button) findViewById(R.id.nav_btn2);
	}

	private void initData() {

		bl = new BannerLayout();
		prefMgr = new PrefManager(this, getResources().getString(R.string.name_sharepreferences));
		dialogMgmt = new DialogMgmt(this);
		
	}

	private void setListener() {

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The phone number is saved before the count is checked, so it is kept even when
				// the count is rejected.
				prefMgr.SaveEmergCall(editPhone.getText().toString());
				// Traced cases: "3" is saved. "7" becomes "5" and "0" becomes "1" with a dialog,
				// and neither is saved. "12" becomes "5" with a dialog. Empty text matches no
				// branch, so nothing is saved and the activity still returns to main.
				if(editSnap.getText().toString().length() == 1)
				{
					if(Integer.valueOf(editSnap.getText().toString()) > 5)
					{
						editSnap.setText("5");
						AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(Params.this);
						MyAlertDialog.setMessage(getResources().getString(R.string.max_5));
						MyAlertDialog.show();
						// Returning here keeps the activity open, so the corrected value can be
						// seen and saved with a second press.
						return;
					} else if(Integer.valueOf(editSnap.getText().toString()) <= 0)
					{
						editSnap.setText("1");
						AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(Params.this);
						MyAlertDialog.setMessage(getResources().getString(R.string.min_1));
						MyAlertDialog.show();
						return;
					}
					else
						prefMgr.SaveSnapPics(editSnap.getText().toString());
	
				}else if(editSnap.getText().toString().length() > 1)
				{
					editSnap.setText("5");
					AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(Params.this);
					MyAlertDialog.setMessage(getResources().getString(R.string.max_5));
					MyAlertDialog.show();
					return;
				}
				return2Main();
			}
			
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				return2Main();
			}
			
		});


	}

	
	@Override
	public void onBackPressed() {
		// A second press within 2 s closes the app through Func.closeAPP, then runs the default
		// back handling.
		if (doubleBackToExitPressedOnce) {
				Func.closeAPP(this);
			super.onBackPressed();
		} else {
			doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000); //2 sec
		}

	}

	private void renderUI() {
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int mWidth = dm.widthPixels;
		int mHeight = dm.heightPixels;
		
		bl.setScreenSz(mWidth, mHeight);	
		
		// The bar height comes from the screen width and is used as the bar's height and the
		// button height in navBar.
		int nav_pix = bl.result_nav(mWidth);//navbar height
		
		navBar(mWidth, nav_pix);
		renderPhone(mWidth);
		renderSnap(mWidth);
		
	}
	
	private void navBar(int w, int h) {
		
		Pair p = Func.getBtnSz(w, h);//ok and cancel button
		int sz = Func.getNavFontSz(w);
		
		rl_nav.getLayoutParams().width = w;
		rl_nav.getLayoutParams().height = h;

		btnCancel.setText(getResources().getString(R.string.cancel));
		// setTextSize(float) reads the value as sp, while renderSnap passes COMPLEX_UNIT_DIP
		// explicitly.
		btnCancel.setTextSize(Func.px2dip(this, sz));
		btnCancel.setTextColor(Color.WHITE);
		btnCancel.getLayoutParams().width = (Integer)p.first;
		btnCancel.getLayoutParams().height = (Integer)p.second;
		
		btnSave.setText(getResources().getString(R.string.save));
		btnSave.setTextSize(Func.px2dip(this, sz));
		btnSave.setTextColor(Color.WHITE);
		btnSave.getLayoutParams().width = (Integer)p.first;
		btnSave.getLayoutParams().height = (Integer)p.second;
		
	}
		
	private void renderPhone(int w) {
		
		// Text is one thirtieth of the screen width in pixels, converted to dp. For example, 1080
		// px gives 36 px.
		txtPhone.setTextSize(Func.px2dip(this, w / 30));
		editPhone.getLayoutParams().width = w / 3;
		editPhone.setText(prefMgr.ReadEmergCall());
		editPhone.setTextSize(Func.px2dip(this, w / 30));
	}
	
	private void renderSnap(int w) {
		
		txtSnap.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Func.px2dip(this, w / 30));
		editSnap.setText(prefMgr.ReadSnapPics());
		editSnap.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Func.px2dip(this, w / 30));
		txtSnap2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Func.px2dip(this, w / 30));
		
	}
	

	/**
	 * Starts a new MainActivity and finishes this one, so pressing back there does not return
	 * here.
	 */
	private void return2Main() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Drops the helper references when the activity is destroyed.
	 */
	private void releaseObject() {
		bl = null;
		prefMgr = null;
		dialogMgmt = null;
	}
}
