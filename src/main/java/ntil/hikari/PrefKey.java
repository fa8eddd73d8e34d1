/*
 * Key names and a limit for SharedPreferences entries. Keys ending in "_" are prefixes that
 * callers complete, and the others are used as they stand.
 */
package ntil.hikari;

public interface PrefKey {

	public static final String PREF_DESC = "ITEM_DESCRIPTION_";
	public static final String PREF_READED = "READED";
	public static final String PREF_ACC = "ITEM_ACCOUNT_";
	public static final String PREF_PW = "ITEM_PASSWORD_";
	public static final String PREF_NOTI = "NEWEST_NOTIFICATION";
	public static final String PREF_USED = "ITEM_USED_";
	public static final String PREF_ID = "ITEM_ID";
	public static final String PREF_LOGID = "ITEM_LOGINID_";
	public static final String PREF_LOC = "ITEM_LOCATION_";
	public static final String PREF_RESERVE = "ITEM_RESERVE_";
	public static final String PREF_GCM = "ITEM_GCM_";
	public static final String PREF_PICS = "ITEM_PICS_";
	public static final String PREF_EM_CALL = "ITEM_EM_";
	/**
	 * The registration keys are read and written by NtilRegPrefMgr.
	 */
	public static final String PREF_REG_ACC = "REG_ACCOUNT";
	public static final String PREF_REG_PWD = "REG_PASSWORD";
	
	/**
	 * A limit of 100 that implementing classes inherit as a constant.
	 */
	public static final int MAX_ACC_NUM = 100;
	

}
