package com.vs98.tsapp.db;

/**
 * One camera as the app keeps it: its network id (UID, P2P code or IP[:port]), login and name.
 */
public class DevItem {
	private int id;
	/**
	 * One string holds every address form, and nothing here records which form it is.
	 */
	private String devID;
	private String user;
	private String pass;
	private String devName;
	private int camNum;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getDevID() { return devID; }
	public void setDevID(String devID) { this.devID = devID; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPass() { return pass; }
	public void setPass(String pass) { this.pass = pass; }
	public String getDevName() { return devName; }
	public void setDevName(String devName) { this.devName = devName; }
	public void setCamNum(int camNum) { this.camNum = camNum; }
}
