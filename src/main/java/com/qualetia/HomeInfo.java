/*
 * Holds one home of one user, with its ids, names, session, network fields and permission object,
 * and converts it to and from JSON. toJsonObj writes the same keys that jsonToHomeInfo reads, so a
 * JSONArray of toJsonObj results, turned into text, is read back by strToHomeList into matching
 * records. Null or missing string fields come back as empty strings, and a missing permission
 * comes back as null.
 */
package com.qualetia;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeInfo {
	
	public static final String KEY_USER_ID = "userID";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_HOME_ID = "homeID";
	public static final String KEY_HOME_NAME = "homeName";
	public static final String KEY_SESSION = "session";
	public static final String KEY_NET_ID = "netID";
	public static final String KEY_MESHNET = "meshNet";
	public static final String KEY_MESHNET2 = "meshNet2";
	public static final String KEY_PERMISSION = "permission";
	
	private String userID = "";
	private String userName = "";
	private String homeID = "";
	private String homeName = "";
	private String session = "";
	private String netID = "";
	private String meshNet = "";
	private String meshNet2 = "";
	private JSONObject permission = null;
	
	/**
	 * Every field is overwritten from the arguments, so a null argument stays null despite the
	 * empty-string initialisers.
	 */
	public HomeInfo(String userID, String userName, String homeID,
			String homeName, String session, String netID, String mesheNet,
			String mesheNet2, JSONObject permission) {
		super();
		this.userID = userID;
		this.userName = userName;
		this.homeID = homeID;
		this.homeName = homeName;
		this.session = session;
		this.netID = netID;
		this.meshNet = mesheNet;
		this.meshNet2 = mesheNet2;
		this.permission = permission;
	}
	
	/**
	 * Writes every field under its KEY_ constant; org.json drops a key whose value is null, so a
	 * null string or permission is left out and later reads back as "" or null.
	 */
	public JSONObject toJsonObj(){
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_USER_ID, userID);
			json.put(KEY_USER_NAME, userName);
			json.put(KEY_HOME_ID, homeID);
			json.put(KEY_HOME_NAME, homeName);
			json.put(KEY_SESSION, session);
			json.put(KEY_NET_ID, netID);
			json.put(KEY_MESHNET, meshNet);
			json.put(KEY_MESHNET2, meshNet2);
			json.put(KEY_PERMISSION, permission);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * str must not be null; an empty string, or text that is not a JSON array, yields an empty
	 * list. Elements that are not objects are logged and skipped, so an array of one object and
	 * the number 5 gives one record.
	 */
	public static List<HomeInfo> strToHomeList(String str){
		List<HomeInfo> list = new ArrayList<HomeInfo>();
		
		HomeInfo item = null;
		if(!str.equals("")){
			try {
				
				
				JSONArray json = new JSONArray(str);
				
				for(int i=0;i<json.length();i++){
					item = jsonToHomeInfo(json.optJSONObject(i));
					if(item!=null){
						list.add(item);
					}else{
						Log.i(EUExSkyWidget.TAG , " @@@ jsonToHomeInfo item = null error!!!");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	
	/**
	 * Reads each field with opt methods, so absent keys become "" and a permission that is absent
	 * or not an object becomes null; returns null only for a null json.
	 */
	private static HomeInfo jsonToHomeInfo(JSONObject json) {
		
		HomeInfo info = null;
		
		if(json != null){
			
			String userID, userName, homeID, homeName, session;
			String netID, meshNet, meshNet2;
			JSONObject permission;
			
			userID = json.optString (KEY_USER_ID);
			userName = json.optString (KEY_USER_NAME);
			homeID = json.optString (KEY_HOME_ID);
			homeName = json.optString (KEY_HOME_NAME);
			session = json.optString (KEY_SESSION);
			netID = json.optString (KEY_NET_ID);
			meshNet = json.optString (KEY_MESHNET);
			meshNet2 = json.optString (KEY_MESHNET2);
			permission = json.optJSONObject (KEY_PERMISSION);
			
			info = new HomeInfo (userID, userName, homeID, homeName, 
					session, netID,meshNet, meshNet2, permission);
			
		}
		
		return info;
	}
	
	public String getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	public String getHomeID() {
		return homeID;
	}

	public String getHomeName() {
		return homeName;
	}

	public String getSession() {
		return session;
	}

	public String getNetID() {
		return netID;
	}

	public String getMeshNet() {
		return meshNet;
	}

	public String getMeshNet2() {
		return meshNet2;
	}

	public JSONObject getPermission() {
		return permission;
	}

	@Override
	public String toString() {
		return "HomeInfo [userID=" + userID + ", userName=" + userName
				+ ", homeID=" + homeID + ", homeName=" + homeName + ", session="
				+ session + ", netID=" + netID + ", meshNet=" + meshNet
				+ ", meshNet2=" + meshNet2 + ", permission=" + permission + "]";
	}

}
