package com.jalnelin;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

	// Starts the token service when the Instance ID token is refreshed
	@Override
	public void onTokenRefresh() {
		// The started service fetches and stores a token only when none is stored, so the old one
		// is cleared first.
		CommonUtilities.storeRegistrationToken(this, "");
		Intent intent = new Intent(this, GetTokenIntentService.class);
		startService(intent);
	}
}
