/*
 * An Activity shown as a dialog lets the user pick a date and time, then encodes them as one hex
 * string and broadcasts it. findViews sizes the root layout to four fifths of the screen width and
 * gives each picker half of that width. It also scales the button row and wires both buttons.
 * Confirm reads both pickers, hex-encodes each field, broadcasts the result under DATE_ACTION with
 * the extra "DATE_TIME" and finishes; Cancel only finishes.
 */
package com.beltatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ez.see.R;

import java.util.Calendar;
import java.util.Locale;

import ntil.hikari.Func;

public class DateTimeDialog extends Activity implements DatePicker.DateWatcher, TimePicker.TimeWatcher
{
	private DatePicker datePicker;
	private TimePicker timePicker;
	private LinearLayout ll;
	private Button btnCon, btnCel;
	private RelativeLayout rl;
	/**
	 * Package-private action string; a receiver must register for exactly this text to get the
	 * encoded date and time.
	 */
	static final String DATE_ACTION = "Remote_Config_Date_Time";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialog);

		// Runs after setContentView because findViewById needs the inflated layout.
		findViews( );
	}

	@Override
	protected void onStart( )
	{
		super.onStart( );
	}

	@Override
	protected void onResume( )
	{
		super.onResume( );
	}

	@Override
	protected void onPause( )
	{
		super.onPause( );
	}

	@Override
	protected void onStop( )
	{
		super.onStop( );
	}

	@Override
	protected void onDestroy( )
	{
		super.onDestroy( );
	}

	private void findViews( )
	{
		rl = (RelativeLayout) findViewById(R.id.dialog_activity);
		datePicker = (DatePicker) findViewById(R.id.date_time_date_picker);
		timePicker = (TimePicker) findViewById(R.id.date_time_time_picker);
		
		ll = (LinearLayout) findViewById(R.id.date_time_ll);
		btnCon = (Button) findViewById(R.id.date_time_btn_con);
		btnCel = (Button) findViewById(R.id.date_time_btn_cel);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// With a 1080 px wide screen the dialog is 864 px wide and each picker gets 432 px.
		int dialogW = dm.widthPixels * 4 / 5;
		int dialogH = FrameLayout.LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams  lp = new FrameLayout.LayoutParams(dialogW, dialogH);
		
		rl.setLayoutParams(lp);
		
		datePicker.init(this, dialogW / 2);
		timePicker.init(this, dialogW / 2);
		datePicker.setDateChangedListener(this);
		timePicker.setTimeChangedListener(this);
		
		// The button row is a ninth of the dialog width, 96 px for an 864 px dialog, and the text
		// size passed through Func.px2dip is a third of that, 32 px.
		ll.getLayoutParams().height = (dialogW / 9);
		btnCon.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, dialogW / 9 / 3));
		btnCel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(this, dialogW / 9 / 3));
		
		btnCon.setOnClickListener(new View.OnClickListener( )
		{
			@Override
			public void onClick(View v)
			{
				if (datePicker != null || timePicker != null)
				{
					String date = datePicker.getCurrentDate( );
					String time = timePicker.getCurrentTime( );

					// The date string needs at least 8 digits and the time string at least 6;
					// shorter text makes substring throw, and non-digits make Integer.valueOf
					// throw.
					String yy = date.substring(0, 4);
					String mm = date.substring(4, 6);
					String dd = date.substring(6, 8);
					String h = time.substring(0, 2);
					String m = time.substring(2, 4);
					String s = time.substring(4, 6);
					// For 2024 the year formats as "07E8", and the swap below turns it into
					// "E807"; the other fields get two hex digits each, so day 15 becomes "0F".
					String temp_y =  String.format(Locale.US, "%04x", Integer.valueOf(yy)).toUpperCase(Locale.US);
					// swap the two halves of the formatted year
					String yyyy = temp_y.substring(2, 4)+ temp_y.substring(0, 2);
					String cmd_d_t = yyyy +
							String.format(Locale.US,"%02x",
									Integer.valueOf(mm)).toUpperCase(Locale.US) +
							String.format(Locale.US,"%02x",
									Integer.valueOf(dd)).toUpperCase(Locale.US) +
							String.format(Locale.US,"%02x",
									Integer.valueOf(h)).toUpperCase(Locale.US) +
							String.format(Locale.US,"%02x",
									Integer.valueOf(m)).toUpperCase(Locale.US) +
							String.format(Locale.US, "%02x",
									Integer.valueOf(s)).toUpperCase(Locale.US);
					Intent i = new Intent(DATE_ACTION);
					i.putExtra("DATE_TIME", cmd_d_t);
					sendBroadcast(i);
					finish();
				}
			}
		});
		btnCel.setOnClickListener(new View.OnClickListener( )
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * Left empty because the picked values are read only when Confirm is pressed.
	 */
	@Override
	public void onDateChanged(Calendar c)
	{
		
	}

	@Override
	public void onTimeChanged(Calendar c)
	{
		
	}

}
