/*
 * Keeps up to MAX_ACC_NUM account records in one SharedPreferences file. Each record is six string
 * keys, a prefix plus the slot number, with an ITEM_USED_<slot> flag marking the slot as taken.
 * Callers reach a record in one of three ways: by raw slot, by rank among used slots (mapped
 * through TransferTable or BuildTransferTable, which scan the flags in slot order), or by matching
 * the stored account string. Apart from records it also holds app-wide values: an emergency
 * number, a snapshot count, a registration account generated once, and the latest notification
 * with its read flag. Every write is committed synchronously.
 */
package ntil.hikari;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Random;

public class PrefManager implements PrefKey {
	/**
	 * Indices into Data_Item and Data_Item_Default_Value. ReadData walks both arrays in parallel,
	 * so they must keep the same order and length.
	 */
	public interface ITEMS {
		int acc = 0;
		int loginid = 1;
		int password = 2;
		int description = 3;
		int gcm = 4;
		int loc = 5;
	};

	/**
	 * The slot number is appended to each prefix, so slot 2's password key is "ITEM_PASSWORD_2".
	 */
	final String[] Data_Item = { "ITEM_ACCOUNT_", "ITEM_LOGINID_",
			"ITEM_PASSWORD_", "ITEM_DESCRIPTION_", "ITEM_GCM_", "ITEM_LOCATION_" };
	final String[] Data_Item_Default_Value = { "00000000", "admin", "admin",
			"DVR 1", "false",""};
	Context mCtx;
	private SharedPreferences SP;
	ArrayList<String[]> allList;

	public PrefManager(Context ctx, String name) {
		SP = ctx.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
		mCtx = ctx;
		allList = new ArrayList<String[]>();
	}

	/**
	 * Overwrites all six fields in the first slot whose stored account equals row[0], without
	 * checking the used flag. The result is true whether or not a slot matched.
	 */
	public boolean EditData(String[] row) {
		for (int i = 0; i < MAX_ACC_NUM; i++) {
			if (row[0].equals(SP.getString(Data_Item[ITEMS.acc] + String.valueOf(i), ""))) {
				SaveData(i, row, true);
				break;
			}
		}
		return true;
	}

	/**
	 * If a used record already holds row[0], that record is edited in place. Otherwise the record
	 * goes into the first free slot, and false means all MAX_ACC_NUM slots are taken.
	 */
	public boolean CreateData(String[] row) {
		String[] rowData = new String[getItemCount()];

		for (int i = 0; i < MAX_ACC_NUM; i++) {
			// 避免相同帳號

			for (int y = 0; y < Count(); y++) {




				// y is a rank, not a slot; ReadData maps it to a slot.
				if (ReadData(y, rowData) == true) {

					if (rowData[0].equals(row[0])) {

						EditData(row);


						return true;

					}


				}

			}



			// && binds tighter than ||, so a slot qualifies if its account is empty and it is not
			// flagged used, or if its account equals row[0]. Example: slot 0 holds "123" and slot
			// 1 is blank; row[0]="456" goes to slot 1.
			if (SP.getString(Data_Item[ITEMS.acc] + String.valueOf(i), "").equals("")
					&& SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == false || row[0].equals(SP.getString(Data_Item[ITEMS.acc] + String.valueOf(i), "")))
			{


				SaveData(i, row, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Six, used to size the row arrays passed to ReadData and SaveData.
	 */
	public int getItemCount() {
		return Data_Item.length;
	}

	/**
	 * position is a rank among used slots, not a slot number. Returns false, leaving row
	 * untouched, when the mapped slot is unused.
	 */
	public boolean ReadData(int position, String row[]) {
		// row needs at least getItemCount() entries; a missing key takes its default value.
		int i = 0, pos = 0;
		pos = TransferTable(position);

		if (pos >= 0 && pos < MAX_ACC_NUM && SP.getBoolean("ITEM_USED_" + String.valueOf(pos), false) == true) {
			for (String data : Data_Item) {
				row[i] = SP.getString(data + String.valueOf(pos),
						Data_Item_Default_Value[i]);

				i++;
			}
			return true;
		}
		return false;
	}

	/**
	 * With fByPos false, position is a rank among used slots; with true, it is a raw slot number.
	 */
	public boolean SaveData(int position, String row[], boolean fByPos) {
		// row[k] pairs with Data_Item[k], so row must hold six entries.
		boolean success = false;
		int current_item_id = 0;
		if (fByPos == false) {
			current_item_id = TransferTable(position);
		} else {
			current_item_id = position;
		}

		if (current_item_id >= 0 && current_item_id < MAX_ACC_NUM) {
			// ITEM_ID gets Count() taken before this slot is flagged. Example: with two slots
			// used, saving to a new slot stores 2.
			SP.edit()
					.putInt("ITEM_ID", Count())
					.putBoolean("ITEM_USED_" + String.valueOf(current_item_id),
							true).commit();

			int k = 0;
			for (String data : Data_Item) {
				SP.edit()
						.putString(data + String.valueOf(current_item_id), row[k++])
						.commit();
			}
			success = true;
		}
		return success;
	}

	/**
	 * Changes only the description of the first slot whose account matches, without checking the
	 * used flag.
	 */
	public boolean SaveDvrName(String acc, String dvrname) {

		for (int i = 0; i <= MAX_ACC_NUM; i++) {
			if (acc.equals(SP.getString(Data_Item[ITEMS.acc] + String.valueOf(i), ""))) {
				SP.edit()
						.putString(
								Data_Item[ITEMS.description] + String.valueOf(i),
								dvrname).commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * readPW, readDvrName and readLocation do the same scan: they take the first used slot whose
	 * account matches and return "" when none does.
	 */
	public String readACC(String acc) {

		for (int i = 0; i < MAX_ACC_NUM; i++) {
			if (SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == true && acc.equals(SP.getString(Data_Item[ITEMS.acc] + String.valueOf(i), ""))){
				return SP.getString(Data_Item[ITEMS.loginid] + String.valueOf(i), "");
			}
		}
		return "";
	}

	public String readPW(String acc) {
		for (int i = 0; i < MAX_ACC_NUM; i++) {
			if (SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == true && acc
					.equals(SP.getString(Data_Item[ITEMS.acc]
							+ String.valueOf(i), ""))) {
				return SP.getString(Data_Item[ITEMS.password]
						+ String.valueOf(i), "");
			}
		}
		return "";
	}

	public String readDvrName(String acc) {
		for (int i = 0; i < MAX_ACC_NUM; i++) {
			if (SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == true && acc.equals(SP
							.getString(Data_Item[ITEMS.acc] + String.valueOf(i),
									""))) {
				return SP.getString(Data_Item[ITEMS.description]
						+ String.valueOf(i), "");
			}
		}
		return "";
	}

	public String readLocation(String acc) {
		for (int i = 0; i < MAX_ACC_NUM; i++) {
			if (SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == true && acc.equals(SP
							.getString(Data_Item[ITEMS.acc] + String.valueOf(i),
									""))) {
				return SP.getString(Data_Item[ITEMS.loc]
						+ String.valueOf(i), "");
			}
		}
		return "";
	}

	/**
	 * Stores the gcm field as a string; readNotification compares against the text "false".
	 */
	public boolean saveNotification(String acc, String enabled) {
		for (int i = 0; i <= MAX_ACC_NUM; i++) {


			if (SP.getBoolean("ITEM_USED_"+String.valueOf(i), false)){

			}

			if (acc.equals(SP.getString(Data_Item[ITEMS.acc] + String.valueOf(i), ""))) {
				SP.edit().putString(Data_Item[ITEMS.gcm] + String.valueOf(i), enabled).commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "false" when no used slot matches or the field is absent, which matches the gcm
	 * default.
	 */
	public String readNotification(String acc) {
		for (int i = 0; i < MAX_ACC_NUM; i++) {
			if (SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == true && acc.equals(SP
							.getString(Data_Item[ITEMS.acc] + String.valueOf(i),
									""))) {
				return SP.getString(Data_Item[ITEMS.gcm]
						+ String.valueOf(i), "false");
			}
		}
		return "false";
	}

	/**
	 * A single value, not tied to any slot.
	 */
	public boolean SaveEmergCall(String phoneNumber) {
		SP.edit().putString("ITEM_EM_", phoneNumber).commit();
		return true;
	}

	public String ReadEmergCall() {
		return SP.getString("ITEM_EM_", "");
	}

	public boolean SaveSnapPics(String size) {
		SP.edit().putString("ITEM_PICS_", size).commit();
		return true;
	}

	public String ReadSnapPics() {
		// Returns "1" until a value is saved.
		return SP.getString("ITEM_PICS_", "1");
	}

	public int Count() {
		int i = 0, result = 0;
		for (i = 0; i < MAX_ACC_NUM; i++) {
			if (SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == true) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Entries past the used count stay 0, so a rank at or beyond Count() maps to slot 0. A rank of
	 * MAX_ACC_NUM or more throws ArrayIndexOutOfBoundsException.
	 */
	private int TransferTable(int position) {
		int i = 0, count = 0;
		int rowItem[] = new int[MAX_ACC_NUM];

		for (i = 0; i < MAX_ACC_NUM; i++) {
			if (SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == true) {
				rowItem[count] = i;
				count++;
			}
		}
		return rowItem[position];
	}

	/**
	 * The table is built once, before any deletion, so every rank in row refers to the order
	 * before deletion. Example: with used slots 1, 4 and 7, row={0,2} clears slots 1 and 7. Only
	 * the account and the used flag are cleared, which lets CreateData reuse the slot.
	 */
	public boolean DeleteAccounts(int[] row, int number) {
		int[] rowItems = BuildTransferTable();
		int i = 0, index = 0;
		for (i = 0; i < number; i++) {
			index = rowItems[row[i]];
			if (index >= 0 && index < MAX_ACC_NUM) {
				if (SP.getBoolean("ITEM_USED_" + String.valueOf(index), false) == true) {
					SP.edit()
							.putString(
									Data_Item[ITEMS.acc] + String.valueOf(index),
									"")
							.putBoolean("ITEM_USED_" + String.valueOf(index),
									false).commit();
				}
			} else {
				break;
			}
		}
		return false;
	}

	private int[] BuildTransferTable() {
		int i = 0, count = 0;
		int rowItem[] = new int[MAX_ACC_NUM];

		for (i = 0; i < MAX_ACC_NUM; i++) {
			if (SP.getBoolean("ITEM_USED_" + String.valueOf(i), false) == true) {
				rowItem[count] = i;
				count++;
			}
		}
		return rowItem;
	}

	private boolean isAlreadyGenerateRegAccount() {
		return SP.getBoolean("REG_ACCOUNT_STATA", false);
	}

	/**
	 * The first call generates an account and stores it with a flag, and later calls return the
	 * stored value.
	 */
	public String getRegAccount() {
		if (isAlreadyGenerateRegAccount())
			return SP.getString("REG_ACCOUNT","10000");
		else {
			String ret=getRandomAccount();
			SP.edit()
					.putBoolean("REG_ACCOUNT_STATA", true)
					.putString("REG_ACCOUNT",ret).commit();
			return ret;
		}
	}

	public String getRegPW() {
		return "REG_PASSWORD_PLACEHOLDER";
	}

	// Five digits: a leading 1, three random digits and the digit sum mod 10
	private String getRandomAccount() {
		String accountStr="";
		int[] account = new int[5];

		int checksum = 0;

		Random r = new Random();
		account[0] = 1;

		for (int i = 1; i < 4; i++) {
			// nextInt(9) yields 0 through 8.
			account[i] = r.nextInt(9);
		}

		for (int i = 0; i < 4; i++) {
			checksum += account[i];
		}

		// Example: digits 1,3,0,8 sum to 12, so the check digit is 2 and the result is "13082".
		checksum = checksum % 10;

		account[4] = checksum;

		for(int i:account){

			accountStr+=i;

		}

		return accountStr;

	}

	public Boolean getReaded(){


		// Defaults to true, so nothing counts as unread until saveNotificationMsg clears the flag
		// in the same commit as the message.
		return SP.getBoolean("READED", true);

	}

	public void setReaded(){

		SP.edit().putBoolean("READED", true).commit();

	}

	public void saveNotificationMsg(String msg){

		SP.edit().putString("NEWEST_NOTIFICATION",msg).putBoolean("READED", false).commit();

	}
	
	public String getNotificationMsg(){


		return SP.getString("NEWEST_NOTIFICATION","000000000");

	}


}
