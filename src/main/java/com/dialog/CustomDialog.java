/*
 * Shows a small untitled dialog whose body text is chosen by an integer type code. The
 * constructors only store the type and context. onCreate sets the window flags, inflates
 * custom_dialog and looks up its views. onStart then sets the body's text size and message, so
 * findViews must have run before renderUI reads textBody.
 */
package com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ez.see.R;

import ntil.hikari.Func;

public class CustomDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * Type codes matched in renderUI; a code with no case there, such as SNAPSHOT or VERSION,
	 * leaves the body text as the layout defines it.
	 */
	public static final int NETWORK			= 0;
	public static final int SAVE_DATA		= 1;
	public static final int SNAPSHOT		= 2;
	public static final int VERSION			= 3;
	public static final int SNAP_FAIL		= 5;
	public static final int NO_PHONE		= 6;
	public static final int NO_SET_CALL		= 7;
	public static final int PW_EXCEED		= 8;
	
	private int type;
	private String app_id;
	ImageView imgIcon;
	TextView textTitle, textBody;

	Context ctx;
	
	public CustomDialog(Context context, int type, long timer, String app_id) {
		super(context);
		this.type = type;
		ctx = context;
		this.app_id = app_id;
	}
	
	public CustomDialog(Context context, int type, long timer) {
		super(context);
		this.type = type;
		ctx = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Not focusable, so key input keeps going to the window behind the dialog.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.custom_dialog);
		
		findViews();
		setListener();
	} // end onCreate
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every show, after onCreate has found the views.
		renderUI();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void findViews() {
		imgIcon 	= (ImageView) findViewById(R.id.dialog_title_img);
		textTitle	= (TextView) findViewById(R.id.dialog_title_text);
		textBody	= (TextView) findViewById(R.id.dialog_body_text);
	}
	
	private void setListener() {}
	
	private void renderUI() {
		// The size comes from the body's layout width in pixels divided by 22 with integer
		// division, e.g. 660 px gives 30, which is handed to Func.px2dip; a width given as
		// MATCH_PARENT (-1) or WRAP_CONTENT (-2) yields 0.
		textBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(ctx, textBody.getLayoutParams().width/22));
		
		switch(type) {
		case NETWORK:
			textBody.setText(ctx.getResources().getString(R.string.dialog_body_network));
			break;
		case SAVE_DATA:
			textBody.setText(ctx.getResources().getString(R.string.invalid_data));
			break;
		case SNAP_FAIL:
			textBody.setText(ctx.getResources().getString(R.string.dialog_body_fail));
			break;
		case NO_PHONE:
			textBody.setText(ctx.getResources().getString(R.string.dialog_body_no_phone));
			break;
		case NO_SET_CALL:
			textBody.setText(ctx.getResources().getString(R.string.dialog_body_no_set_phone));
			break;
		case PW_EXCEED:
			textBody.setText(ctx.getResources().getString(R.string.dialog_body_pw_exceed));
			break;
		}
	}

	@Override
	public void onClick(View v) {
	}

}
