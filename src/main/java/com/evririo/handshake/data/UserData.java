/*
 * Eager singleton of public fields holding the user's major, minor, address and EBraceData, shared
 * through getInstance.
 */
package com.evririo.handshake.data;

public class UserData {

	
	private static UserData instance = new UserData();
	
	public String major = "";
	public String minor = "";
	public String mAddress = "";
	public EBraceData mEBraceData = null;
	
	
	
	public static UserData getInstance(){
		
		return instance;
	}
	
}
