/*
 * Holds one peer's data in public fields and converts it to and from a JSONObject with the keys
 * major, minor, slogan, nawstring, timeon, deviceaddress and dates. setEBraceData reads those keys
 * and getEBraceData writes them, and both then run parseNAW, which splits the comma-separated
 * nawstring into the name, company, telephone, email and power-user fields. Dates are read as
 * strings through MyDateFormatter.getPostDT() and written with Date.toString(). mDevice and the
 * split NAW fields are not written to JSON; they exist only in memory or are rebuilt from
 * nawstring.
 */
package com.evririo.handshake.data;

import android.bluetooth.BluetoothDevice;

import com.evririo.handshake.utils.MyDateFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EBraceData {

	// EBrace data
	public int mMajor = -1;
	public int mMinor = -1;
	public String mSlogan = "";
	public String mNAW = "";
	public int mTimeOn = -1;
	public BluetoothDevice mDevice = null;
	public String mDeviceAdress = "";
	/**
	 * Dates that fail to read or parse are dropped, so this list can be shorter than the JSON
	 * "dates" array.
	 */
	public ArrayList<Date> mDates = new ArrayList<Date>();
	public String	nawCompany = "";
	public String	nawName = "";
	public String	nawTelephone = "";
	public String	nawEmail = "";
	
	/**
	 * After parseNAW this holds whatever split returns, so its length follows the NAW string
	 * rather than staying 8.
	 */
	public String[]	nawArray = new String[8];
	
	
	/**
	 * Fifth NAW part, or "N" when the NAW string has fewer than five non-trailing parts.
	 */
	public String	isPowerUser = "N";
	
	public void setEBraceData(JSONObject jsondataobj){
		
		// Keys are read in order, so a missing key stops the rest: fields read before it take the
		// new values and later ones keep their old values.
		try{
			this.mMajor = jsondataobj.getInt("major");
			this.mMinor = jsondataobj.getInt("minor");
			this.mSlogan = jsondataobj.getString("slogan");
			this.mNAW = jsondataobj.getString("nawstring");
			this.mTimeOn = jsondataobj.getInt("timeon");
			this.mDeviceAdress = jsondataobj.getString("deviceaddress");
			this.mDates = new ArrayList<Date>();
			this.mDates = parseDates(jsondataobj.getJSONArray("dates"));
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.nawArray = new String[8];
		// Runs even after a JSON failure, so it splits whatever mNAW holds at that point.
		this.parseNAW(mNAW);

	}
	
	public JSONObject getEBraceData(){
		JSONObject jsondataobj = new JSONObject();
				
		try{
			jsondataobj.put("major", this.mMajor);
			jsondataobj.put("minor", this.mMinor);
			jsondataobj.put("slogan", this.mSlogan);
			jsondataobj.put("nawstring", this.mNAW);
			jsondataobj.put("timeon", this.mTimeOn);
			jsondataobj.put("deviceaddress", this.mDeviceAdress);
			jsondataobj.put("dates", new JSONArray(Arrays.asList(this.getLongDates(this.mDates))));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		this.nawArray = new String[8];
		// Rebuilds nawName, nawCompany, nawTelephone, nawEmail and isPowerUser from mNAW,
		// overwriting any values set on those fields directly.
		this.parseNAW(mNAW);

		
		return jsondataobj;
		
	}

	
	
	
	public void parseNAW(String naw){
			
			// String.split drops trailing empty parts: "Ann,Acme,,," gives ["Ann","Acme"], so
			// telephone and email become "" and isPowerUser becomes "N" through the fallbacks.
			nawArray = naw.split(",");
			
			this.nawName = nawField(0, "");
			this.nawCompany = nawField(1, "");
			this.nawTelephone = nawField(2, "");
			this.nawEmail = nawField(3, "");
			
			this.isPowerUser = nawField(4, "N");
			
	}
	
	/**
	 * Returns the part at index, or fallback when the split produced fewer parts.
	 */
	private String nawField(int index, String fallback){
		return (nawArray != null && index < nawArray.length) ? nawArray[index] : fallback;
	}
	
	
	public ArrayList<Date> parseDates(JSONArray dates){
		
		ArrayList<Date> parsed = new ArrayList<Date>();		
		
		int count = dates.length();
		
		// Each entry that is not readable or fails date parsing is logged and skipped; the rest
		// are kept in order.
		for(int index = 0; index<count; index++){
			try{
				String dateString = (String) dates.get(index);
				parsed.add(MyDateFormatter.getPostDT().parse(dateString));				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return parsed;
				
		
	}
	
	public String[] getLongDates(ArrayList<Date> list){
		
		int count = list.size();
		String[] dates = new String[count];
		
		for(int index=0 ; index<count; index++ ){
			
			// Uses Date.toString(), so the written text follows that format rather than the one
			// used by parseDates.
			dates[index] = list.get(index).toString();
			
		}
					
		
		return dates;
	}
	
	public String csvString(){
		// Joins only the four contact parts with commas and ends the record with a semicolon;
		// isPowerUser is left out.
		return this.nawName+","+this.nawCompany+","+this.nawTelephone+","+this.nawEmail+";";
	}
	
	@Override
	public String toString(){
		return "major: "+String.valueOf(this.mMajor) + ", minor: "+String.valueOf(this.mMinor)+", slogan: "+this.mSlogan+", NAW: "+this.mNAW + ", timeon: "+String.valueOf(this.mTimeOn);
	}
	
}
