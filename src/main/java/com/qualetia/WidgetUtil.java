/*
 * Builds the JSON request body for a widget button action and classifies the current network
 * connection. getFormEntity fills a top-level object with the session, home and target ids. It
 * puts the button's id into one of devID, groupId or sceneId according to the button type, and
 * nests a Request object holding the command payload, the sender and a timestamp. checkConnectType
 * reads the active network from the system connectivity service and maps it to a NetType value.
 */
package com.qualetia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualetia.lan.NetType;

import java.util.Date;

import org.json.JSONObject;

public class WidgetUtil {
	public static JSONObject getFormEntity(WidgetBtn btn, HomeInfo homeInfo, String funcKey){
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("sessionToken", homeInfo.getSession());
			jsonObject.put("homeId", homeInfo.getHomeID());
			// These zeros are defaults; only one of the three keys is overwritten below, so the
			// other two go out as 0.
			jsonObject.put("devID", 0);
			jsonObject.put("groupId", 0);
			jsonObject.put("sceneId", 0);
			
			if (btn.getBtnType() == WidgetBtn.BTN_TYPE_DEVICE) {
				if ((btn.getProType() == Header.PRO_TYPE_DRC && btn.getProStype() == Header.PRO_STYPE_DRC) || 
					(btn.getProType() == Header.PRO_TYPE_SPO3 && btn.getProStype() == Header.PRO_STYPE_SPO3)) {
					// For these two product type/subtype pairs, only the part of the stored id
					// before the first underscore is sent, so "A1_2" becomes "A1".
					jsonObject.put("devID", btn.getDevID().split("_")[0]);
				} else {
					jsonObject.put("devID", btn.getDevID());
				}
			} else if(btn.getBtnType() == WidgetBtn.BTN_TYPE_GROUP){
				jsonObject.put("groupId", btn.getDevID());
			} else {
				jsonObject.put("sceneId", btn.getDevID());
			}
			
			JSONObject dataObject = new JSONObject();
			dataObject.put("type", btn.getType());
			// For "wifiGw", funcKey is wrapped in an object with an id and a func of "sceneOp".
			// The "deativate" flag is added only for the enable and disable options; any other
			// option leaves it out.
			if (btn.getType().equals("wifiGw")) {
				JSONObject dataJson = new JSONObject();
				dataJson.put("id", funcKey);
				if ((btn.getSceneOption() == WidgetBtn.SCENE_OPTION.SCENE_OPTION_ENABLE)) {
					dataJson.put("deativate", false);
				}else if(btn.getSceneOption() == WidgetBtn.SCENE_OPTION.SCENE_OPTION_DISABLE){
					dataJson.put("deativate", true);
				}
				dataObject.put("data", dataJson);
				dataObject.put("func", "sceneOp");
			} else {
				dataObject.put("data", funcKey);
			}
			
			JSONObject requestObject = new JSONObject();
			requestObject.put("to", "ALL");
			requestObject.put("data", dataObject);
			requestObject.put("from", homeInfo.getUserID());
			// The timestamp is in epoch milliseconds.
			requestObject.put("time", new Date().getTime());
			
			jsonObject.put("sessionToken", homeInfo.getSession());
			jsonObject.put("userId", homeInfo.getUserID());
			jsonObject.put("Request", requestObject);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject;
	}
	
	public static NetType checkConnectType(Context context){
		ConnectivityManager cag = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cag.getActiveNetworkInfo();
		// No active network, or one that is not both available and connected, counts as no
		// connection.
		if (networkInfo == null || !(networkInfo.isAvailable() && networkInfo.isConnected())) {
			return NetType.NET_CONNECT_NONE;
		}
		switch (networkInfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			return NetType.NET_CONNECT_MOBILE;
		case ConnectivityManager.TYPE_WIFI:
			return NetType.NET_CONNECT_WIFI;
		}
		// Any other network type also reports NET_CONNECT_NONE.
		return NetType.NET_CONNECT_NONE;
	}
}
