/*
 * Keeps widget settings in one private SharedPreferences file, "WIDGET_CONFIG_SP", under keys
 * built from userID and homeID. Per user it stores the widget settings and an action record, both
 * as JSON. Per user and home it stores a JSON object of button slots "1".."8", each holding a
 * button's JSON text, and a theme index. One global array of button ids, a first-use flag and a
 * keep-alive timestamp are shared by all users. Every write uses commit(), so it finishes before
 * returning and most methods return its result. After action and button-array writes, the static
 * EUExSkyWidget.uexSkyWidget callback is told of the change when it is set.
 */
package com.qualetia;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigTool {
	private static final String WIDGET_CONFIG_SP = "WIDGET_CONFIG_SP";
	private static final String BTNS_CONFIG = "BTN_CONFIG"; // 按钮配置
	private static final String THEME_CONFIG = "THEME_CONFIG"; // 主题配置
	private static final String WIDGET_CONFIG = "WIDGET_CONFIG"; // Widget 配置
	private static final String BTNS_JSON_ARRAY = "BTNS_JSON_ARRAY"; // btns json array
	private static final String FIRST_USE_WIDGET = "FIRST_USE_WIDGET"; // 是否第一次使用 widget

	private static final String ACTION_CONFIG="ACTION_CONFIG";			//action JSON
	private static final String NET_KEEP_ALIVE="NET_KEEP_ALIVE";			//NET 保活记录时间

	/**
	 * Slot ids accepted by setBtnConfig and delBtnConfig and scanned by renameBtn and delDev.
	 */
	public final static int BT_IDS8[] = { 1, 2, 3, 4, 5, 6, 7, 8 };
	public final static int BT_IDS4[] = { 1, 2, 3, 4 };
	private static ConfigTool configTool = null;

	/**
	 * Lazily made singleton; most instance methods are synchronized on it, while static getConfig
	 * and initConfig take no lock.
	 */
	public static synchronized ConfigTool getInstance() {
		if (configTool == null) {
			configTool = new ConfigTool();
		}
		return configTool;
	}

	private String getWidgetConfigKey(String userID) {

		// Example: userID "12" maps to key "WIDGET_CONFIG_12".
		return WIDGET_CONFIG + "_" + userID;
	}

	// ---------------------------------------
	// Widget SharePreference 配置
	// ---------------------------------------
	public synchronized WidgetConfig getWidgetCfg(Context context, String userID) {
		// Returns null when nothing is stored for the user or the text does not parse. Fields
		// missing from the JSON become "", and the userID passed in is used rather than one read
		// from the JSON.
		SharedPreferences sp = context.getSharedPreferences(
				WIDGET_CONFIG_SP, Context.MODE_PRIVATE);
		String str = sp.getString(getWidgetConfigKey(userID), "");
		if (!str.equals("")) {
			try {
				JSONObject json = new JSONObject(str);
				String hostName = json.optString("hostName");
				String appID = json.optString("appID");
				String appKey = json.optString("appKey");
				String session = json.optString("session");
				String successTip = json.optString("successTip");
				String failTip = json.optString("failTip");
				String addTip = json.optString("addTip");
				String getDevStateFunc = json.optString("getDevStateFunc");
				return new WidgetConfig(hostName, appID, appKey,
						session, successTip, failTip, addTip, userID, getDevStateFunc);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public synchronized boolean isFirstUseWidget(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				WIDGET_CONFIG_SP, Context.MODE_PRIVATE);
		// Stays true until haveUseWidget writes false.
		return sp.getBoolean(FIRST_USE_WIDGET, true);
	}
	
	public synchronized void haveUseWidget(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				WIDGET_CONFIG_SP, Context.MODE_PRIVATE);
		sp.edit().putBoolean(FIRST_USE_WIDGET, false).commit();
	}

	public synchronized boolean setWidgetCfg(Context context, String json,
			String userID) {
		// The text is stored as given without parsing; null or "" stores nothing and returns
		// false.
		if (json != null && !json.equals("")) {
			SharedPreferences sp = context.getSharedPreferences(
					WIDGET_CONFIG_SP, Context.MODE_PRIVATE);
			return sp.edit().putString(getWidgetConfigKey(userID), json)
					.commit();
		}
		return false;
	}

	// --------------------------------------
	// btn 按钮配置
	// --------------------------------------
	private static synchronized String getBtnConfigKey(String userID,
			String homeID) {
		// Example: userID "12" and homeID "3" give "BTN_CONFIG_12_3"; a null part becomes the text
		// "null".
		return BTNS_CONFIG + "_" + userID + "_" + homeID;
	}

	public synchronized SharedPreferences getSharePreferences(Context context) {
		return context.getSharedPreferences(WIDGET_CONFIG_SP,
						Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns false when cfg is null, its btnID is outside 1..8 or the JSON fails to parse. An
	 * empty stored value is first replaced by "{}" through initConfig, even when the id is later
	 * rejected.
	 */
	public synchronized boolean setBtnConfig(Context context, WidgetBtn cfg) {
		if (cfg != null) {
			SharedPreferences sp = getSharePreferences(context);

			String jsonStr = sp.getString(
					getBtnConfigKey(cfg.getUserID(), cfg.getHomeID()), "");
			JSONObject json = null;
			try {
				if (jsonStr.equals("")) {
					json = initConfig(cfg.getUserID(), cfg.getHomeID(), sp);
				} else {
					json = new JSONObject(jsonStr);
				}
				boolean isFind = false;
				for (int i = 0; i < BT_IDS8.length; i++) {
					if (BT_IDS8[i] == cfg.getBtnID()) {
						isFind = true;
						break;
					}
				}
				if (isFind) {
					// The slot holds the button's config as a string, keyed by its id; for example
					// btnID 3 is written under "3" and replaces any earlier value.
					json.put("" + cfg.getBtnID(), cfg.toConfigStr());

					return sp.edit()
							.putString(
									getBtnConfigKey(cfg.getUserID(),
											cfg.getHomeID()), json.toString())
							.commit();
				} else {
					log("setConfig failed ,the config is not contain btnID:"
							+ cfg.getBtnID());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Updates every slot whose devID (compared as text) and btnType both match but whose btnName
	 * differs. A null newIcon and a proType or proStype of -1 leave those fields as they were.
	 * Saves only when a slot changed; with no stored config it returns false.
	 */
	public synchronized boolean renameBtn(Context context, String userID,
			String homeID, int btnType, String devID, String newName,String newIcon,int proType,int proStype) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);
		String jsonStr = sp.getString(getBtnConfigKey(userID, homeID), "");
		if (!jsonStr.equals("")) {
			try {
				boolean isChange = false;
				JSONObject json = new JSONObject(jsonStr);
				for (int i = 0; i < BT_IDS8.length; i++) {
					String itemJson = json.optString("" + BT_IDS8[i]);
					if (!itemJson.equals("")) {
						JSONObject item = new JSONObject(itemJson);
						int oldType = item.optInt("btnType");
						String oldDevID = item.optString("devID");
						String oldName = item.optString("btnName");
						if (oldDevID.equals(devID)) {
							if (btnType == oldType) {
								if (!oldName.equals(newName)) {
									isChange = true;

									item.put("btnName", newName);
									if(newIcon!=null){
										item.put("btnIcon", newIcon);
									}
									if (proType !=-1) {
										item.put("proType", proType);
									}
									if (proStype != -1) {
										item.put("proStype", proStype);
									}
									// Writes the slot back as a nested object; optString on it
									// still yields its JSON text, so readers that parse slot
									// strings keep working.
									json.put("" + BT_IDS8[i],item);
								}
							}
						}
					}
				}
				if (isChange) {
					return sp.edit()
							.putString(getBtnConfigKey(userID, homeID),
									json.toString()).commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Rebuilds the object, dropping each slot whose btnType and devID (read with optInt) both
	 * match. Only keys "1".."8" are carried over, and the result is saved only when something was
	 * dropped.
	 */
	public synchronized boolean delDev(Context context, String userID,
			String homeID, int btnType, int devID) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);
		String jsonStr = sp.getString(getBtnConfigKey(userID, homeID), "");
		if (!jsonStr.equals("")) {
			try {
				boolean isChange = false;
				JSONObject json = new JSONObject(jsonStr);
				JSONObject newjson = new JSONObject();
				for (int i = 0; i < BT_IDS8.length; i++) {
					String itemJson = json.optString("" + BT_IDS8[i]);
					if (!itemJson.equals("")) {
						JSONObject item = new JSONObject(itemJson);
						int oldType = item.optInt("btnType");
						int oldDevID = item.optInt("devID");
						if (btnType == oldType) {
							if (devID == oldDevID) {
								isChange = true;
								continue;
							}
						}
						newjson.put("" + BT_IDS8[i], item.toString());
					}
				}
				if (isChange) {
					return sp.edit()
							.putString(getBtnConfigKey(userID, homeID),
									newjson.toString()).commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Clears by writing "" rather than removing the key, which the readers here treat as no
	 * config; already-empty returns true without writing.
	 */
	public synchronized boolean destroyHomeBtnConfig(Context context,
			String userID, String homeID) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);

		String jsonStr = sp.getString(getBtnConfigKey(userID, homeID), "");
		if (jsonStr.equals("")) {
			return true;
		} else {
			return sp.edit().putString(getBtnConfigKey(userID, homeID), "")
					.commit();
		}
	}

	/**
	 * Removes one slot by its text id, after first making an empty config if none is stored.
	 * Integer.parseInt throws NumberFormatException for a null or non-numeric btnID, and this
	 * method does not catch it. An id outside 1..8 is only logged, and the method returns false.
	 */
	public synchronized boolean delBtnConfig(Context context, String userID,
			String homeID, String btnID) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);

		String jsonStr = sp.getString(getBtnConfigKey(userID, homeID), "");
		JSONObject json = null;
		try {
			if (jsonStr.equals("")) {
				json = initConfig(userID, homeID, sp);
			} else {
				json = new JSONObject(jsonStr);
			}
			boolean isFind = false;
			for (int i = 0; i < BT_IDS8.length; i++) {
				if (BT_IDS8[i] == Integer.parseInt(btnID)) {
					isFind = true;
					break;
				}
			}
			if (isFind) {
				json.remove(btnID);
				return sp.edit()
						.putString(getBtnConfigKey(userID, homeID),
								json.toString()).commit();
			} else {
				log("delBtn failed ,the config is not contain btnID:" + btnID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the parsed button in the slot, or null when the slot is empty or fails to parse.
	 * With no stored config it writes "{}" and returns null.
	 */
	public synchronized WidgetBtn getBtnConfig(Context context, String userID,
			String homeID, int btnID) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);

		String jsonStr = sp.getString(getBtnConfigKey(userID, homeID), "");
		if (jsonStr.equals("")) {
			initConfig(userID, homeID, sp);
		} else {
			try {
				JSONObject json = new JSONObject(jsonStr);
				String value = json.optString("" + btnID);
				if (!value.equals("")) {
					return WidgetBtn.jsonToBtnConfig(value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the stored config text; when empty it writes "{}" and returns that text by reading
	 * it back.
	 */
	public static String getConfig(String userID, String homeID, Context context) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);

		String jsonStr = sp.getString(getBtnConfigKey(userID, homeID), "");
		if (!jsonStr.equals("")) {
			return jsonStr;
		} else {
			initConfig(userID, homeID, sp);

			return sp.getString(getBtnConfigKey(userID, homeID), "");
		}
	}

	/**
	 * Overwrites the key with an empty object and hands the same object back, so callers can fill
	 * and save it.
	 */
	public static JSONObject initConfig(String userID, String homeID,
			SharedPreferences sp) {
		JSONObject json = new JSONObject();
		sp.edit().putString(getBtnConfigKey(userID, homeID), json.toString())
				.commit();
		return json;
	}
	
	private static void log(String msg){
		Log.i("uexSkyWidget",msg);
	}

	// --------------------------------------
	// 获得action json 配置
	// --------------------------------------
	private String getActionConfigKey(String userID){
		return ACTION_CONFIG+"_"+userID;
	}
	public String loadAction(Context context,String userID){
		SharedPreferences sp =  context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);
		return sp.getString(getActionConfigKey(userID), "");
	}
	public boolean cleanAction(Context context,String userID){
		SharedPreferences sp =  context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);
		return sp.edit().putString(getActionConfigKey(userID), "").commit();
	}
	/**
	 * Builds the record {userID, homeID, btnID, winName, utc in milliseconds, btns array},
	 * replaces the user's action entry with it, and passes the same text to getActionCb when the
	 * callback holder is set.
	 */
	public boolean setAction(Context context, String userID, String userName,
			String uexHomeID, int btnID, String winName,
			int[] widgetChildAppIDs) {
		JSONObject json=new JSONObject();
		try {
			json.put("userID", userID);
			json.put("homeID", uexHomeID);
			json.put("btnID", btnID);
			
			json.put("winName", winName);
			json.put("utc", System.currentTimeMillis());
			JSONArray array=new JSONArray();
			for(int i=0;i<widgetChildAppIDs.length;i++){
				array.put(widgetChildAppIDs[i]);
			}
			json.put("btns", array);
			SharedPreferences sp =  context.getSharedPreferences(WIDGET_CONFIG_SP,
					Context.MODE_PRIVATE);
			sp.edit().putString(getActionConfigKey(userID), json.toString()).commit();
			
			if(EUExSkyWidget.uexSkyWidget!=null){
				log("@@@@getActionCb");
				EUExSkyWidget.uexSkyWidget.getActionCb(json.toString());
			}else{
				log("@@@@EUExSkyWidget.uexSkyWidget == null");
			}
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// 主题设置
	public String getThemeConfigKey(String userID, String homeID) {
		return THEME_CONFIG + "_" + userID + "_" + homeID;
	}

	public synchronized boolean setThemeStyle(Context context, String userID,
			String homeID, int themeID) {

		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);
		return sp.edit()
				.putInt(getThemeConfigKey(userID, homeID), themeID).commit();
	}

	public synchronized ThemeColor getThemeStyle(Context context, String userID,
			String homeID) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);

		// An unset theme gives index 1. Any stored index of values().length or more falls back to
		// THEME_COLOR_BLACK.
		int themeID = sp.getInt(getThemeConfigKey(userID, homeID), 1);
		if (themeID > ThemeColor.values().length - 1) {
			return ThemeColor.THEME_COLOR_BLACK;
		}
		return ThemeColor.values()[themeID];
	}

	/**
	 * Replaces the single global array, which no user or home key separates, then passes the same
	 * text to btnsChangeCb. Returns true whenever the input is non-null, regardless of the commit
	 * result.
	 */
	public synchronized boolean setBtnArray(Context context,
			int[] appIDsAndSAppIDs) {
		if (appIDsAndSAppIDs != null) {
			SharedPreferences sp = context.getSharedPreferences(
					WIDGET_CONFIG_SP, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < appIDsAndSAppIDs.length; i++) {
				jsonArray.put(appIDsAndSAppIDs[i]);
			}

			editor.putString(BTNS_JSON_ARRAY, jsonArray.toString()).commit();
			if(EUExSkyWidget.uexSkyWidget!=null){
				log("@@@@setBtnArray");
				EUExSkyWidget.uexSkyWidget.btnsChangeCb(jsonArray.toString());
			}else{
				log("@@@@EUExSkyWidget.uexSkyWidget == null");
			}
			return true;
		} else {
			return false;
		}
	}

	public synchronized JSONArray getBtnArray(Context context) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET_CONFIG_SP,
				Context.MODE_PRIVATE);
		// An unset value reads as "[]", and text that fails to parse also gives an empty array.
		String jsonStr = sp.getString(BTNS_JSON_ARRAY, "[]");
		JSONArray array;
		try {
			array = new JSONArray(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			array = new JSONArray();
		}
		return array;
	}

	/**
	 * Returns null when the package lookup fails or the icon is not a BitmapDrawable.
	 */
	public synchronized Bitmap getAppIconBitmap(Context context) {
		Drawable drawable = null;
		Bitmap bitmap = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
	        drawable = ai.loadIcon(pm);
	        // Only a BitmapDrawable launcher icon gives a bitmap; an adaptive or vector icon gives null.
	        if (drawable instanceof BitmapDrawable) {
	            bitmap=((BitmapDrawable) drawable).getBitmap();
	        }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	public synchronized String getAppName(Context context) {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo ai ;
		try {
			ai = manager.getPackageInfo(context.getPackageName(),
					0).applicationInfo;
			// Resolves the app name through the label resource id; the method returns "" only when
			// the package lookup fails.
			int labelRes = ai.labelRes;
	        return context.getResources().getString(labelRes);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return "";
	}

	@SuppressLint("NewApi")
	public void clipData(Context context, String text) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", text);
		cmb.setPrimaryClip(clip);
	}
	
	/**
	 * With reset true it stores 0 and returns false. Otherwise the first call after a zero stamp
	 * stores the current time and returns false. A later call returns true and restamps once at
	 * least Header.NET_KEEP_ALIVE_INTERVAL milliseconds have passed: with a stamp of 1000 it
	 * returns true at any time of 1000 plus the interval or more.
	 */
	public synchronized boolean isTimeToKeepAlive(Context context,boolean reset){
		SharedPreferences sp = context.getSharedPreferences(
				WIDGET_CONFIG_SP, Context.MODE_PRIVATE);
		if(reset){
			sp.edit().putLong(NET_KEEP_ALIVE,0).commit();
			return false;
		}
		long lastTime=sp.getLong(NET_KEEP_ALIVE, 0);
		long curTime=System.currentTimeMillis();
		long dis=(curTime-lastTime);
		long value= Header.NET_KEEP_ALIVE_INTERVAL;
		Log.e("uexSkyWidget", " lastTime:"+lastTime+" curTime:"+curTime+" dis:"+dis+" value:"+value);
		if(lastTime==0){
			sp.edit().putLong(NET_KEEP_ALIVE,curTime).commit();
			return false;
		}
		if(dis>=value){
			sp.edit().putLong(NET_KEEP_ALIVE,curTime).commit();
			return true;
		}
		return false;
	}
}
