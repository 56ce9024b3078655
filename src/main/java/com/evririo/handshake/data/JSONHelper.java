/*
 * Persists app state as JSON files in a HandShake folder under the app's files directory.
 * token.json stores the UserData singleton's major, minor, address and its EBraceData, and
 * handshakes.json stores a list of EBraceData under "foundbraces". The save methods build a
 * JSONObject and write it with FileWriter. The load methods read through getJSONObjectFromFile,
 * which returns null on any failure, and then fill UserData or return a new list. Most errors are
 * caught and silently dropped or only printed, so callers get no failure signal.
 */
package com.evririo.handshake.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	
	public static void saveToken(Context context){
		
		File basefile = new File(context.getFilesDir()+File.separator+"HandShake");
		
		// The folder must exist before FileWriter opens a file inside it.
		if(!basefile.exists()) basefile.mkdirs();
		
		File destination = new File(context.getFilesDir()+File.separator+"HandShake"+File.separator+"token.json");
		
		JSONObject obj = new JSONObject();
		try{
			obj.put("major", UserData.getInstance().major);
			obj.put("minor", UserData.getInstance().minor);
			obj.put("ebraceaddress", UserData.getInstance().mAddress);
			// If mEBraceData is null this throws, and the catch below swallows it; obj still has
			// the keys put before it, and that partial object is written.
			obj.put("ebracedata", UserData.getInstance().mEBraceData.getEBraceData());
			
		}catch(Exception e){}
		try{
			// FileWriter replaces any earlier content; an IOException is dropped with no log.
			FileWriter file = new FileWriter(destination);
			file.write(obj.toString());
			file.flush();
			file.close();
			
		}
		catch(IOException e){}
	}
	
	
	public static void loadToken(Context context){
		
		JSONObject wholeObject = getJSONObjectFromFile(new File(context.getFilesDir()+File.separator+"HandShake"+File.separator+"token.json"));
		
		
		if(wholeObject != null){
			// Each key has its own try, so one missing key does not stop the others; getString
			// also accepts numeric values by converting them to text.
			try {
				UserData.getInstance().major = wholeObject.getString("major");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				UserData.getInstance().minor = wholeObject.getString("minor");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				UserData.getInstance().mAddress = wholeObject.getString("ebraceaddress");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				
				EBraceData eb = new EBraceData();
				// UserData's EBraceData is replaced only when "ebracedata" is present; otherwise
				// the earlier object stays.
				eb.setEBraceData(wholeObject.getJSONObject("ebracedata"));
				UserData.getInstance().mEBraceData = eb;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
			
	}
	
	
	public static void deleteToken(Context context){
		
		File delfile = new File(context.getFilesDir()+File.separator+"HandShake"+File.separator+"token.json");
		if(delfile.exists())
			delfile.delete();
	}
	
	
    public static void saveHandshakes(Context context, ArrayList<EBraceData> shakes){
		
		File basefile = new File(context.getFilesDir()+File.separator+"HandShake");
		
		if(!basefile.exists()) basefile.mkdirs();
		
		File destination = new File(context.getFilesDir()+File.separator+"HandShake"+File.separator+"handshakes.json");
		
		JSONObject obj = new JSONObject();
		JSONArray	ja = new JSONArray();
		
		try{
			
			// A null list throws here and is swallowed, so "{}" is written with no "foundbraces"
			// key.
			int count = shakes.size();
			
			for(int index=0 ; index<count; index++){
				JSONObject ebjson = shakes.get(index).getEBraceData();
				ja.put(ebjson);
			}

			obj.put("foundbraces", ja);
			
		}catch(Exception e){}
		try{
			FileWriter file = new FileWriter(destination);
			file.write(obj.toString());
			file.flush();
			file.close();
			
		}
		catch(IOException e){}
	}
	
	
    
	public static ArrayList<EBraceData>  loadHandshakes(Context context){
		
		ArrayList<EBraceData> shakes = new ArrayList<EBraceData>();
		
		JSONObject wholeObject = getJSONObjectFromFile(new File(context.getFilesDir()+File.separator+"HandShake"+File.separator+"handshakes.json"));
		JSONArray ja = new JSONArray();
		
		
		
		if(wholeObject != null){
			try {
				// A missing key leaves ja empty, so an empty list is returned.
				ja = wholeObject.getJSONArray("foundbraces");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			int  count = ja.length();
			
			for(int index = 0; index<count; index++){
				try {
					
					
					EBraceData ed = new EBraceData();					
					// A bad entry is printed and skipped, so the returned list can be shorter than
					// the stored array.
					ed.setEBraceData(ja.getJSONObject(index));
					shakes.add(ed);
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}			
		}
		return shakes;
	}
	
	
	
	public static JSONObject getJSONObjectFromFile(File f){
		JSONObject jsonObject = null;
		String bufferString = "";
		try{
   		InputStream is = new FileInputStream(f);
   		// The buffer is sized by available() and filled by one read call, then decoded with the
   		// platform default charset. Any exception, such as a missing file or invalid JSON, leaves
   		// jsonObject null.
   		int size = is.available();
   		byte[] buffer = new byte[size];
   		is.read(buffer);
   		is.close();
   		bufferString = new String(buffer);
   		jsonObject = new JSONObject(bufferString);
		}
		catch(Exception e){}
		return jsonObject;
   }
   
	
	
	
}
