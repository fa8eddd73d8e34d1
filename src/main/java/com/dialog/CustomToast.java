/*
 * A toast centered on screen that shows a message inside a layout supplied by the caller.
 */
package com.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ez.see.R;

public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}
	
	public CustomToast(Context context, View layout, String msg, int duration){
		super(context);
		// The layout must contain custom_toast_txt; otherwise findViewById returns null and
		// setText throws.
		TextView txt = (TextView) layout.findViewById(R.id.custom_toast_txt);
		txt.setText(msg);
		this.setGravity(Gravity.CENTER, 0, 0);
		// 0 means short and 1 means long; any other value leaves the duration unchanged.
		switch (duration) {
		case 0:
			this.setDuration(Toast.LENGTH_SHORT);
			break;
		case 1:
			this.setDuration(Toast.LENGTH_LONG);
			break;
		}		
		this.setView(layout);
	}
}
