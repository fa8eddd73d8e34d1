/*
 * Holds one row of the cameras table: the row id plus camera id, account, password, name, a
 * notification value and location. DBManager fills it through the setters in getRecord and reads
 * it through the getters in insert and update; nothing here checks the values.
 */
package com.db.sqlite;

public class CameraItem {
	/**
	 * Row id that DBManager.update matches in its WHERE clause; it is 0 after the empty
	 * constructor until set.
	 */
	private long id;
	private String cam_id, account, password, cam_name, location;
	private int noti;
	
	public CameraItem(){
		
	}
	
	public CameraItem(long id, String cam_id, String account, String password, String cam_name, int noti, String location){
		this.id = id;
		this.cam_id = cam_id;
		this.account = account;
		this.password = password;
		this.cam_name = cam_name;
		this.noti = noti;
		this.location = location;
	}
	
	public long getId(){
		return id;
	}
	
	public String getCam_id(){
		return cam_id;
	}
	
	public String getAccount(){
		return account;
	}
	
	public String getPassword(){
		return password;
	}
	
	public String getCam_name(){
		return cam_name;
	}
	
	public int getNoti(){
		return noti;
	}
	
	public String getLocation(){
		return location;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	public void setCam_id(String cam_id){
		this.cam_id = cam_id;
	}
	
	public void setAccount(String account){
		this.account = account;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public void setCam_name(String cam_name){
		this.cam_name = cam_name;
	}
	
	public void setNoti(int noti){
		this.noti = noti;
	}
	
	public void setLocation(String location){
		this.location = location;
	}
}
