/*
 * Keeps a list of camera records, each packed into one string whose fields are joined by "<s>".
 * Call initial() first, because every other method uses the list it creates.
 */
package ntil.hikari;

import java.util.ArrayList;

public class CamInfo {
	private ArrayList<String> list;
	private String separator = "<s>";

	/**
	 * 初始化 list 
	 */
	public void initial() {
		list = new ArrayList<String>();
	}

	/**
	 * 新增一個項目
	 */
	public void addItem(String[] data) {
		StringBuffer str_buf = new StringBuffer();
		int i = 0;

		// An empty array adds nothing. Otherwise a trailing "false" field is appended, so
		// {"A","B"} is stored as "A<s>B<s>false".
		if (data.length > 0) {
			str_buf.append(data[i]);
			for (i = 1; i < data.length; i++) {
				str_buf.append(separator);
				str_buf.append(data[i]);
			}
			str_buf.append(separator);
			str_buf.append("false");
			list.add(str_buf.toString());
		}

	}

	/**
	 * 刪除所有項目
	 */
	public void removeAll() {
		list.clear();
	}

	/**
	 * 全部項目數量
	 */
	public int getCount() {
		return list.size();
	}

	/**
	 * 回傳所有項目
	 */
	public ArrayList<String> getList() {
		// Returns the live list, so changes by the caller affect this object.
		return list;
	}

	/**
	 * 回傳指定項目
	 */
	public String getItem(int position) {
		return list.get(position);
	}

}
