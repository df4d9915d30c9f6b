/*
 * Keeps each user's list of homes as a JSON array string in one private SharedPreferences file,
 * under a key made of KEY_HOMES, an underscore and the user ID. The same file also holds the
 * current user and home IDs and a logout flag for each user. Callers reach it through a lazily
 * created singleton. Writers read the array, parse it with org.json, change entries and commit the
 * whole string back, while readers turn the string into HomeInfo objects with
 * HomeInfo.strToHomeList. The pair from getCurrentUserHome decides what loadCurHome returns and
 * whether updateHome reports that the current home changed.
 */
package com.qualetia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMgr {

	private static final String KEY_CUR_HOME = "curHomeID";
	private static final String KEY_CUR_USER = "curUserID";
	private static final String HOME_SHAREDPREFERENCES = "HomeSharedPreferences";
	/**
	 * Never used alone: every read and write appends "_" and a user ID, so each user has a
	 * separate array.
	 */
	private static final String KEY_HOMES ="HomeArray";
	private static final String KEY_LOGOUT ="USER_LOGOUT";
	private static HomeMgr homeMgr;

	/**
	 * Synchronized on the class, so two threads calling at once cannot each create an instance.
	 */
	public static synchronized HomeMgr getInstance() {
		if (homeMgr == null) {
			homeMgr = new HomeMgr();
		}
		return homeMgr;
	}

	private HomeMgr() {
	}

	/**
	 * Inserts or replaces the entry whose homeID and userID both match, then commits. A replaced
	 * entry is removed and the new one appended, so it moves to the end: updating B in [A, B, C]
	 * stores [A, C, B']. Returns true only when the list was written and this user and home are
	 * the current pair.
	 */
	@SuppressLint("NewApi")
	public synchronized boolean updateHome(Context context, String userID,
			String userName, String homeID, String homename, String session,
			String netID, String meshNet, String meshNet2, JSONObject permission) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		String homesStr = sp.getString(KEY_HOMES+"_"+userID, "");
		boolean isUpdate = false;
		JSONArray homes = null;
		if (!homesStr.equals("")) {
			try {
				homes = new JSONArray(homesStr);
				// Stays -1 when no entry matches, which selects the append branch below.
				int existHomeIndex=-1;
				for(int i=0;i<homes.length();i++){
					JSONObject home = homes.optJSONObject(i);
					String _homeID = home.optString("homeID");
					String _userID = home.optString("userID");
					if (homeID.equals(_homeID) && userID.equals(_userID)) {
						existHomeIndex = i;
						String _session = home.optString("session");
						String _homename = home.optString("homeName");
						if(!_homename.equals(homename)){
							home.put("homeName", homename);
							isUpdate = true;
						}
						if(!_session.equals(session)){
							home.put("session", session);
							isUpdate = true;
						}
						break;			
					} 
				}
				HomeInfo newhomeinfo = new HomeInfo(userID, userName, homeID, homename,
						session, netID, meshNet, meshNet2, permission);
				if (existHomeIndex==-1) {
					homes.put(newhomeinfo.toJsonObj());
				} else {
					// replace the stored entry with the new home info
					homes.remove(existHomeIndex);
					homes.put(newhomeinfo.toJsonObj());
				}
				// Set whatever the name and session checks found, because the entry is rewritten
				// with every new field, such as netID and permission.
				isUpdate = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// No list is stored for this user yet, so a one-element array is started.
			Log.i("uexSkyWidget","@@@ updateHomeInfo homesStr empty");
			homes = new JSONArray();
			HomeInfo homeInfo = new HomeInfo(userID, userName, homeID, homename,
					session, netID, meshNet, meshNet2, permission);
			homes.put(homeInfo.toJsonObj());
			isUpdate = true;
		}
		Log.i("uexSkyWidget","@@@ save array:"+homes.toString());
		if(isUpdate){
			sp.edit().putString(KEY_HOMES+"_"+userID, homes.toString()).commit();
			List<String> curUserHome = getCurrentUserHome(context);
			// getCurrentUserHome always returns two elements, so get(0) and get(1) cannot go out
			// of range.
			if(curUserHome.get(0).equals(userID) && curUserHome.get(1).equals(homeID)){
				return true;
			}
		} 
		return false;
	}

	/**
	 * Changes only the name of the entry matching both IDs. After the break, home still refers to
	 * that entry. Returns the commit result, or false when nothing is stored, no entry matches or
	 * parsing fails.
	 */
	public boolean renameHome(Context context, String userID, String homeID,
			String newHomeName) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		String homesStr = sp.getString(KEY_HOMES+"_"+userID, "");
		if(homesStr.equals("")){
			return false;
		}
		try {
			JSONArray homes = new JSONArray(homesStr);
			int existHomeIndex = -1;
			JSONObject home = null;
			for (int i = 0; i < homes.length(); i++) {
				home = homes.optJSONObject(i);
				String _userID = home.optString("userID");
				String _homeID = home.optString("homeID");
				if (userID.equals(_userID) && homeID.equals(_homeID)) {
					existHomeIndex = i;
					break;
				} 
			}
			if(existHomeIndex!=-1){
				home.put("homeName", newHomeName);
				return sp.edit().putString(KEY_HOMES+"_"+userID, homes.toString()).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Keeps every entry whose homeID differs. Unlike renameHome, the match ignores userID, and all
	 * entries with that homeID are dropped. Writes only if at least one entry was dropped, so a
	 * missing home leaves storage untouched and returns false.
	 */
	public boolean deleteHome(Context context, String userID,
			String homeID) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		String homesStr = sp.getString(KEY_HOMES+"_"+userID, "");
		if(homesStr.equals("")){
			return false;
		}
		try {
			JSONArray homes = new JSONArray(homesStr);
			JSONArray newHomes = new JSONArray();
			JSONObject home = null;
			boolean isDeleted = false;
			for (int i = 0; i < homes.length(); i++) {
				home = homes.optJSONObject(i);
				String _homeID = home.optString("homeID");
				if(!homeID.equals(_homeID)){
					newHomes.put(home);
				}else{
					isDeleted = true;
				}
			}
			if(isDeleted){
				Log.i("uexSkyWidget"," @@@ deleteHome array:"+newHomes.toString());
				return sp.edit().putString(KEY_HOMES+"_"+userID, newHomes.toString()).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public HomeInfo loadCurHome(Context context) {
		List ls = getCurrentUserHome(context);
		// Either ID still at its "" default means there is no current home, so the result is null.
		if (ls.get(0).equals("") || ls.get(1).equals("")) {
			return null;
		}
		// ls is a raw List, so + "" turns each element into a String for the private overload.
		return loadCurHome(context, ls.get(0) + "", ls.get(1) + "");
	}

	/**
	 * Searches only the given user's list and returns the first entry with a matching homeID, or
	 * null.
	 */
	private HomeInfo loadCurHome(Context context, String userID, String homeID) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		String homesStr = sp.getString(KEY_HOMES+"_"+userID, "");
		HomeInfo curHomeInfo = null;
		if (!homesStr.equals("")) {
			List<HomeInfo> ls = HomeInfo.strToHomeList(homesStr);
			for (HomeInfo h : ls) {
				if (h.getHomeID().equals(homeID)) {
					curHomeInfo = h;
					break;
				}
			}
		}
		return curHomeInfo;
	}

	public List<HomeInfo> loadUserHomes(Context context, String userID) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		List<HomeInfo> homelist = new ArrayList<HomeInfo>();
		String homesStr = sp.getString(KEY_HOMES+"_"+userID, "");
		// An unset key gives a new empty list. Otherwise the result is whatever
		// HomeInfo.strToHomeList builds.
		if (homesStr.equals("")) {
			return homelist;
		}
		return HomeInfo.strToHomeList(homesStr);
	}

	/**
	 * Same search as the private loadCurHome, but callable for any user: the first match by
	 * homeID, or null.
	 */
	public HomeInfo loadHomeByUseIDHomeID(Context context, String userID,
			String homeID) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		String homesStr = sp.getString(KEY_HOMES+"_"+userID, "");
		if(homesStr.equals("")){
			return null;
		}
		List<HomeInfo> homes = HomeInfo.strToHomeList(homesStr);
		for(int i =0;i<homes.size();i++){
			if(homeID.equals(homes.get(i).getHomeID())){
				return homes.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Both values go through one editor with two separate commits. The return value reflects only
	 * the second commit, the home ID.
	 */
	public synchronized boolean setCurrentUserHome(Context context, String userId,
			String homeId) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(KEY_CUR_USER, userId).commit();
		return edit.putString(KEY_CUR_HOME, homeId).commit();
	}

	/**
	 * Always two elements in fixed order, user ID then home ID, each "" when unset. Callers index
	 * 0 and 1 directly.
	 */
	public synchronized List<String> getCurrentUserHome(Context context) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		List<String> ls = new ArrayList<String>();
		ls.add(sp.getString(KEY_CUR_USER, ""));
		ls.add(sp.getString(KEY_CUR_HOME, ""));
		return ls;
	}

	/**
	 * 当前无账号或账号不同时切换到指定账号
	 * @param context
	 * @param userId
	 * @param homeId
	 * @return
	 */
	public boolean autoSwitchAcount(Context context, String userId, String homeId) {
		// With no current user, both IDs are set and the commit result is returned. With a
		// different user, both are set and true is returned whatever the commit gave. With the
		// same user, false is returned and the stored home is kept even if homeId differs: current
		// (u1, h1) called with (u1, h2) gives false and h1 stays.
		List<String> ls = getCurrentUserHome(context);
		if(ls.get(0).equals("")){
			return setCurrentUserHome(context, userId, homeId);
		}else{
			if(!ls.get(0).equals(userId)){
				setCurrentUserHome(context,userId, homeId);
				return true;
			}
			return false;
		}
	}
	/**
	 * 供外界调用切换账户
	 * @param context
	 * @param userID
	 * @param homeID
	 */
	public void switchCurUserHome(Context context,String userID,String homeID){
		// Sets both IDs unconditionally and discards the commit result.
		setCurrentUserHome(context, userID, homeID);
	}
	
	/**
	 * 用传入的家庭列表同步本地，删除已不存在家庭的按钮配置，返回当前家庭是否被删除
	 * @param context
	 * @param userID
	 * @param homes
	 * @param userName
	 * @param homeName
	 * @param session
	 * @return
	 */
	public boolean autoDestroyHomesAndBtnsConfig(Context context,String userID,JSONArray homes,String userName,String homeName,String session){
		// A null or empty incoming list is ignored and returns false, so the stored list and the
		// button configs stay as they were.
		if(homes!=null && homes.length()>0){
			SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
					Context.MODE_PRIVATE);
			String homesStr = sp.getString(KEY_HOMES+"_"+userID, "");
			if(homesStr.equals("")){
				// Treating a missing list as empty means no old home can be absent from the
				// incoming list, so only the rebuild below has an effect.
				homesStr = "[]";
			}
			boolean destroyedCurHome = false;
			try {
				JSONArray homesOld = new JSONArray(homesStr);
				for(int i=0;i<homesOld.length();i++){
					JSONObject oldHome = homesOld.optJSONObject(i);
					String homeIDOld = oldHome.optString("homeID");
					boolean found = false;
					// Linear search of the incoming list for each old entry, by homeID only, so
					// the work grows with old count times new count.
					for(int j=0;j<homes.length();j++){
						JSONObject newHome = homes.optJSONObject(j);
						String homeIDNew = newHome.optString("homeID");
						if(homeIDNew.equals(homeIDOld)){
							oldHome.put("homeName", newHome.optString("homeName"));
							oldHome.put("session", session);	//同一账号，所有homeID对应的session值都一样
							found = true;
							break;
						}
					}
					// An old home missing from the incoming list has its button config removed
					// through ConfigTool. The result is flagged when that home ID equals the
					// current home ID, and the check compares home IDs only, not users.
					if(!found){
						boolean res = ConfigTool.getInstance().destroyHomeBtnConfig(context,userID, homeIDOld);
						Log.i("uexSkyWidget"," @@@ deleteHome btn config ret:"+res);
						String curHomeID = getCurrentUserHome(context).get(1);
						if(curHomeID.equals(homeIDOld)){
							destroyedCurHome = true;
						}
					}
				}
				// The stored list becomes exactly the incoming list. Entries built here carry no
				// permission field, unlike entries written by updateHome.
				JSONArray newHomes = new JSONArray();
				for(int i=0;i< homes.length();i++){
					JSONObject newHome = homes.optJSONObject(i);
					JSONObject home = new JSONObject();
					home.put("userID", userID);
					home.put("userName", userName);
					home.put("homeID", newHome.optString("homeID"));
					home.put("homeName", newHome.optString("homeName"));
					home.put("session", session);
					home.put("meshNet", newHome.optString("meshNet"));
					home.put("meshNet2", newHome.optString("meshNet2"));
					home.put("netID", newHome.optString("netID"));
					newHomes.put(home);
				}
				sp.edit().putString(KEY_HOMES+"_"+userID, newHomes.toString()).commit();
				return destroyedCurHome;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached only after a JSONException. The new list was not written, and the flag
			// gathered up to that point is returned.
			return destroyedCurHome;
		}
		return false;
	}
	
	/**
	 * Puts the given session on every entry of this user's list and writes the list back. Returns
	 * false without writing when nothing is stored, otherwise the commit result.
	 */
	public boolean doAuth(Context context, String userID,	String session) {
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		String homesStr = sp.getString(KEY_HOMES+"_"+userID, "");
		if(homesStr.equals("")){
			return false;
		}
		JSONArray homes = null;
		JSONArray newHomes = new JSONArray();
		try {
			homes = new JSONArray(homesStr);
			for (int i = 0; i < homes.length(); i++) {
				JSONObject home = homes.optJSONObject(i);
				home.put("session", session);
				newHomes.put(home);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sp.edit().putString(KEY_HOMES+"_"+userID, newHomes.toString()).commit();
	}

	/**
	 * 用户切换账号时，设置之前用户是否已主动登出
	 * @param context
	 * @param userID
	 * @param isLogout true:已登出   false:未登出
	 */
	public void logout(Context context,String userID,boolean isLogout){
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		// One flag per user, under KEY_LOGOUT plus "_" plus the user ID, the same key isLogout
		// reads.
		sp.edit().putBoolean(KEY_LOGOUT+"_"+userID, isLogout).commit();
	}
	/**
	 * 初始化切换账号时，判断之前切出去的账号是否主动登出了。默认是登出状态，只有用户进行了登陆操作后，才会处于未登出状态
	 * @param context
	 * @param userID
	 * @return
	 */
	public boolean isLogout(Context context,String userID){
		SharedPreferences sp = context.getSharedPreferences(HOME_SHAREDPREFERENCES,
				Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_LOGOUT+"_"+userID, true);
	}
}
