/*
 * Lazily creates one shared instance and, on that first call, the static list of online UIDs.
 * Callers must call getInstance() before using onlineIDs, because the list stays null until then.
 * Only the creation step is synchronized; the list itself is a plain ArrayList.
 */
package ntil.application;

import java.util.ArrayList;

public class CamOnlineStatus {
	private static CamOnlineStatus mInstance = null;
	/**
	 * Static, so it is shared across the process and reachable without the instance, but only
	 * after getInstance() has run.
	 */
	public static ArrayList<String> onlineIDs = null; //Record online UIDs

	protected CamOnlineStatus(){
		// Exists only to defeat instantiation.
	}

	/**
	 * The class lock makes the null check and creation happen once, even when threads race on the
	 * first call.
	 */
	public static synchronized CamOnlineStatus getInstance() {
		if(mInstance == null){
			mInstance = new CamOnlineStatus();
			onlineIDs = new ArrayList<String>();
		}
		return mInstance;
	}
}
