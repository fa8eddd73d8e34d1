// Stand-in for Firebase's RemoteMessage: a push message's data payload as key/value pairs.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data = new HashMap<>();

	RemoteMessage(Bundle extras) {
		if (extras != null)
			for (String key : extras.keySet()) {
				Object v = extras.get(key);
				if (v != null)
					data.put(key, v.toString());
			}
	}

	public Map<String, String> getData() {
		return data;
	}
}
