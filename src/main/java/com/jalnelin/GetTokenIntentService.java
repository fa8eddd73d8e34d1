/*
 * Fetches the Firebase Instance ID token on the IntentService worker thread, but only when
 * CommonUtilities holds an empty one. It stores the new token and announces completion with a
 * broadcast whose action comes from a string resource.
 */
package com.jalnelin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import ez.see.R;

public class GetTokenIntentService extends IntentService
{
	private static final String		TAG = "GetTokenIntentService";

	public GetTokenIntentService() {
		super("GetTokenIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String token = CommonUtilities.getRegistrationToken(this);
			// A null token from Firebase stores nothing and sends no broadcast.
			if (token.equals("")) {
				token = FirebaseInstanceId.getInstance().getToken();
				if (token != null) {
					CommonUtilities.storeRegistrationToken(this, token);
					sendRegistrationComplete(this);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Token fetch failed", ex);
		}
	}

	private static void sendRegistrationComplete(Context ctx) {
		Intent i = new Intent(ctx.getResources().getString(R.string.REGISTRATION_COMPLETE));
		ctx.sendBroadcast(i);
	}
}
