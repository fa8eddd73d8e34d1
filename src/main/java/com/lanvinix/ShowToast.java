/*
 * Shows msg briefly as a short toast in the given context.
 */
package com.lanvinix;

import android.content.Context;
import android.widget.Toast;

public class ShowToast {

	public static void show(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
