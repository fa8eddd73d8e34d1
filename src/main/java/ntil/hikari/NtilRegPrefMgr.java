/*
 * Keeps the registration account and password in a named SharedPreferences file. Each getter
 * returns the stored value, or asks the C2C handle for a new one and stores it. The password
 * request needs the account, so ntilGetRegId is called first.
 */
package ntil.hikari;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvevia.c2c.C2CHandle;

public class NtilRegPrefMgr implements PrefKey{
	
	private static final String TAG = "NtilRegPrefMgr";
	private SharedPreferences SP;
	
	 public NtilRegPrefMgr(Context context, String name) {
		 
		// MODE_MULTI_PROCESS makes the file be reloaded when another process has changed it.
		SP = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	 }
	 
	 public String ntilGetRegId(C2CHandle mC2CHandle) {
		 String id = SP.getString(PREF_REG_ACC, "");
		 // An empty stored value counts as missing, which triggers a new request.
		 if (id.isEmpty()) {
			id = mC2CHandle.getRegistrationUID("EZ-SEE", "talitor.norvevia.net");
			// commit writes synchronously, so the value is on disk before it is returned.
			SP.edit().putString(PREF_REG_ACC, id).commit();
		 }
		 return id;
	 }
	 
	 public String ntilGetRegPw(C2CHandle mC2CHandle, String id) {
		 String pwd = SP.getString(PREF_REG_PWD, "");
		 if (pwd.isEmpty()) {
			pwd = mC2CHandle.getRegistrationPassword(id);
			SP.edit().putString(PREF_REG_PWD, pwd).commit();
		 }
		 return pwd;
	 }
}
