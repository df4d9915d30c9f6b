/*
 * Bridges a hybrid app's web page to the stored state of an app widget. Each public method takes a
 * String array from script and changes buttons, homes, theme or the pending action through the
 * ConfigTool and HomeMgr singletons. Many of them then broadcast an update intent to
 * MyAppWidgetProvider2. Replies reach the page through onCallback as javascript: calls whose
 * single argument is JSON text. init records this instance in the static field, stores the widget
 * configuration and selects the current user and home.
 */
package com.qualetia;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

@SuppressLint("InlinedApi")
public class EUExSkyWidget extends EUExBase{

    /**
     * Set by init; the widgets' callbacks (through ConfigTool) go to the most recently initialised
     * instance, while an instance's own replies go to its own page.
     */
    public static EUExSkyWidget uexSkyWidget;

    /**
     * Action carried by every update broadcast sent from this class, by notifyUpdateWidget and
     * testInitAndSetBtn alike.
     */
    static final String ACTION_UPDATE_ALL_4_8 = "pelletia.widget.update.all8";

    public static final String TAG = "uexSkyWidget";

    /**
     * Each callback constant is a javascript: URL prefix naming a page function; callBackPluginJs
     * appends the argument list, so the page function receives JSON as a string to parse, not as
     * an object.
     */
    static final String CALLBACK_INIT = "javascript:uexSkyWidget.initCb";
    static final String CALLBACK_BTNS_CHANGE = "javascript:uexSkyWidget.btnsChangeCb";
    static final String CALLBACK_GET_ACTION = "javascript:uexSkyWidget.getActionCb";

    public EUExSkyWidget(Context context, EBrowserView inParent) {
		super(context, inParent);

    }

    @Override
    protected boolean clean() {
        return false;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Builds the script text for one callback: JSONObject.quote turns jsonData into a
     * double-quoted string literal with quotes and backslashes escaped, and onCallback hands the
     * result to the hosting page.
     */
    private void callBackPluginJs(String methodName, String jsonData){
        // After quoting, every % becomes the string escape backslash-u0025, so the javascript: URL
        // text holds no % that could be read as percent-encoding, while the script still sees %;
        // data 50% is sent as "50" plus that escape.
        String js = methodName + "(" + JSONObject.quote(jsonData).replace("%", "\\u0025") + ");";
        onCallback(js);
    }

    private void log(String msg) {
        Log.i(TAG , msg);
    }

    /**
     * Takes one JSON object with user, home, session, network and existHomes fields, stores it,
     * resets the current user and home, refreshes the widget, then answers through initCb; with no
     * params it returns before answering.
     */
    public void init (String[] params) {
        // Recorded before the argument check, so even an empty call makes this instance the static
        // target.
        uexSkyWidget = this;
        if (params == null || params.length <= 0) return;

        ConfigTool configTool = ConfigTool.getInstance();

        String userID = null;
        String homeID = null;

        JSONObject initJson = null;

        try {

            // If params[0] is not valid JSON, the catch below skips the saving, the HomeMgr
            // updates and the broadcast, userID and homeID stay null, and a reply is still built
            // for that null pair.
            initJson = new JSONObject (params[0]);

            // optString yields an empty string for an absent key, so a missing userID or homeID is
            // carried on as "", not null; optJSONArray below gives null when existHomes is missing
            // or not an array.
            userID = initJson.optString (HomeInfo.KEY_USER_ID);
            String userName = initJson.optString (HomeInfo.KEY_USER_NAME);
            homeID = initJson.optString (HomeInfo.KEY_HOME_ID);
            configTool.setWidgetCfg (mContext, params[0], userID);

            String homeName = initJson.optString (HomeInfo.KEY_HOME_NAME);
            String session = initJson.optString (HomeInfo.KEY_SESSION);
            String netID = initJson.optString (HomeInfo.KEY_NET_ID);
            String meshNet = initJson.optString (HomeInfo.KEY_MESHNET);
            String meshNet2 = initJson.optString (HomeInfo.KEY_MESHNET2);
            JSONArray existHomes = initJson.optJSONArray ("existHomes");

            // HomeMgr calls run in this order: logout with false, where logout(String[]) passes
            // true; then the current pair is set and read back; then existHomes goes to
            // autoDestroyHomesAndBtnsConfig, before the matching home is rewritten.
            HomeMgr.getInstance().logout (mContext, userID, false);
            HomeMgr.getInstance().setCurrentUserHome (mContext, userID, homeID);
            HomeMgr.getInstance().getCurrentUserHome(mContext);
            HomeMgr.getInstance().autoDestroyHomesAndBtnsConfig (mContext, userID, existHomes, userName, homeName, session);

            String tmpHomeID;
            JSONObject tmpHomeJson, permission;

            // An init JSON without an existHomes array updates no home.
            for (int i = 0; existHomes != null && i < existHomes.length(); i++) {
                // getJSONObject throws for a non-object element, which jumps to the catch and
                // skips notifyUpdateWidget, though the reply is still sent.
                tmpHomeJson = existHomes.getJSONObject (i);
                tmpHomeID = tmpHomeJson.optString ("homeID");
                permission = tmpHomeJson.optJSONObject ("permission");

                // Only the first entry whose homeID equals the top-level homeID is updated, with
                // the top-level fields plus that entry's own permission; with homeID A and
                // existHomes [B, A], index 1 is updated and the loop stops.
                if (tmpHomeID.equals (homeID)) {
                    HomeMgr.getInstance().updateHome (mContext, userID, userName, homeID, homeName, session, netID, meshNet, meshNet2, permission);
                    break;
                }
            }

            notifyUpdateWidget();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isSupport", 1);

            if (configTool.getThemeStyle(mContext, userID, homeID) == ThemeColor.THEME_COLOR_BLACK)
            {
                jsonObject.put("style", 1);
            }else {
                jsonObject.put("style", 0);
            }
            // With no stored buttons, the reply lists every id of ConfigTool.BT_IDS8 in array
            // order as the default set.
            JSONArray jsonBtArray = configTool.getBtnArray(mContext);
            if(jsonBtArray.length() == 0){
                for(int i = 0; i < ConfigTool.BT_IDS8.length; i++){
                    jsonBtArray.put(ConfigTool.BT_IDS8[i]);
                }
            }
            jsonObject.put("btnIDs", jsonBtArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initCb (jsonObject.toString());
    }

    /**
     * Saves the button described by the JSON in params[0], makes its user and home current and
     * refreshes the widget; the refresh happens whatever setBtnConfig returns, which is only
     * logged.
     */
    public void setBtn (String[] params) {
        if (params == null || params.length <= 0) return;

        log("setBtn args[0]:" + params[0]);

        WidgetBtn btn = WidgetBtn.jsonToBtnConfig (params[0]);
        ConfigTool configTool = ConfigTool.getInstance();

        log ("setBtn btn:" + btn.toConfigStr());
        boolean ret = configTool.setBtnConfig (mContext, btn);

        log ("setBtn ret:" + ret);

        HomeMgr.getInstance().setCurrentUserHome (mContext, btn.getUserID(), btn.getHomeID());
        notifyUpdateWidget();
    }

    /**
     * Renames a button and optionally changes its icon and proType and proStype values; the widget
     * is refreshed only when ConfigTool.renameBtn returns true.
     */
    public void renameBtn (String[] params) {
        // Order: userID, homeID, btnType, devID, newName, then optional newIcon, proType,
        // proStype. Missing ints stay -1 and missing newIcon stays null; a non-numeric int
        // throws NumberFormatException.
        if (params == null || params.length < 5) return;

        String userID = params[0];
        String homeID = params[1];
        int btnType = Integer.parseInt (params[2]);
        String devID = params[3];
        String newName = params[4];

        String newIcon = null;
        int proType = -1;
        int proStype = -1;

        if (params.length >= 6)
            newIcon = params[5];
        if (params.length >= 7)
            proType = Integer.parseInt(params[6]);
        if (params.length >= 8)
            proStype = Integer.parseInt(params[7]);

        // An empty userID or homeID makes the call do nothing, but only after parsing, so a bad
        // int still throws first.
        if (!userID.equals("") && !homeID.equals("")) {
            ConfigTool configTool = ConfigTool.getInstance();
            boolean ret = configTool.renameBtn(mContext, userID, homeID, btnType, devID, newName, newIcon, proType, proStype);
            if (ret) {
                notifyUpdateWidget();
            }
        }
    }

    /**
     * Takes exactly userID, homeID and a third value passed as text to delBtnConfig; with both ids
     * non-empty, that home becomes current and the widget refreshes, with no result checked.
     */
    public void delBtn (String[] params) {
        if (params == null || params.length != 3) return;

        String userID = params[0];
        String homeID = params[1];

        ConfigTool configTool = ConfigTool.getInstance();

        if (!userID.equals("") && !homeID.equals("")) {
            configTool.delBtnConfig (mContext, userID, homeID, params[2]);
            HomeMgr.getInstance().setCurrentUserHome (mContext, userID, homeID);
            notifyUpdateWidget();
        }
    }

    /**
     * Takes exactly userID, homeID, devID and btnType; both numbers are parsed before the
     * emptiness check. ConfigTool.delDev receives btnType before devID, the reverse of the param
     * order.
     */
    public void delDev (String[] params) {
        if (params == null || params.length != 4) return;

        String userID = params[0];
        String homeID = params[1];
        int devID = Integer.parseInt(params[2]);
        int btnType = Integer.parseInt(params[3]);

        if (!userID.equals("") && !homeID.equals("")) {
            ConfigTool configTool = ConfigTool.getInstance();
            boolean ret = configTool.delDev(mContext, userID, homeID, btnType, devID);
            if (ret) {
                notifyUpdateWidget();
            }
        }
    }

    /**
     * Replies through getActionCb with the action stored for params[0]; params[1] must parse as an
     * int, or NumberFormatException is thrown after loading and before any reply.
     */
    public void getAction (String[] params) {
        if (params == null || params.length != 2) return;
        ConfigTool configTool = ConfigTool.getInstance();

        String userId = params[0];
        // Loaded before the optional clean, so with flag 1 the reply still carries the value that
        // was just removed.
        String action = configTool.loadAction (mContext, userId);
        int flag = Integer.parseInt (params[1]);

        // flag 1: clear the stored action after reading it
        if (flag == 1) {
            configTool.cleanAction (mContext, userId);
        }

        log (action);
        getActionCb (action);

    }

    /**
     * Clears the stored action for one userID; a call without exactly one param does nothing, and
     * nothing is sent back.
     */
    public void cleanAction (String[] params) {
        ConfigTool configTool = ConfigTool.getInstance();
        if (params != null && params.length == 1) {
            configTool.cleanAction (mContext, params[0]);
        }
    }

    /**
     * Takes exactly userID, homeID and a style int; only when setThemeStyle returns true does that
     * home become current and the widget refresh. init reports style 1 only for
     * ThemeColor.THEME_COLOR_BLACK.
     */
    public void setStyle (String[] params) {
        log ("setStyle args:" + params);

        if (params == null || params.length != 3) return;

        ConfigTool configTool = ConfigTool.getInstance();
        String uID = params[0];
        String hID = params[1];
        int style = Integer.parseInt(params[2]);

        boolean ret = configTool.setThemeStyle (mContext, uID, hID, style);

        log("@@@ setStyleret:" + ret + " userID:" + uID + " homeID:" + hID + " style:" + style);

        if (ret) {
            HomeMgr.getInstance().setCurrentUserHome(mContext, uID, hID);

            log("@@@ setStyleret notifyUpdateWidget");

            notifyUpdateWidget();
        }
    }

    public void initCb (String jsResult) {
        callToJs (CALLBACK_INIT, jsResult);
    }

    private void callToJs (String actionName, String jsonResult) {
        callBackPluginJs (actionName, jsonResult);
    }

    public void btnsChangeCb (String jsResult) {
        callToJs (CALLBACK_BTNS_CHANGE, jsResult);
    }

    public void getActionCb (String jsResult) {
        callToJs (CALLBACK_GET_ACTION, jsResult);
    }
    /**
     * 删除家庭，同时删除相关配置
     * @param params userID, homeID
     */
    public void delHome (String[] params) {
        if (params == null || params.length != 2) return;

        String userID = params[0];
        String homeID = params[1];

        if (!userID.equals("") && !homeID.equals("")) {
            HomeMgr homeMgr = HomeMgr.getInstance();
            boolean ret = homeMgr.deleteHome (mContext, userID, homeID);
            if (ret) {
                // The current pair is read after the home is deleted but before its button configs
                // are destroyed; get(0) and get(1) assume the list holds a user and a home.
                List<String> userIDAndHomeID = homeMgr.getCurrentUserHome(mContext);
                ConfigTool configTool = ConfigTool.getInstance();
                configTool.destroyHomeBtnConfig (mContext, userID, homeID);

                // The selection moves only when the deleted home was the current one: to the
                // user's first remaining home, or to an empty user and home if none remain,
                // followed by a refresh; deleting another home sends no broadcast.
                if ((userIDAndHomeID.get(0).equals(userID)) && (userIDAndHomeID.get(1).equals(homeID))) {
                    List<HomeInfo> homeList = homeMgr.loadUserHomes(mContext, userID);
                    if (homeList.size() > 0)
                    {
                        homeMgr.setCurrentUserHome(mContext, homeList.get(0).getUserID(), homeList.get(0).getHomeID());
                    } else {
                        homeMgr.setCurrentUserHome(mContext, "", "");
                    }
                    notifyUpdateWidget();
                }
            }
        }
    }

    /**
     * Passes a new session for userID to HomeMgr and refreshes the widget only when doAuth returns
     * true.
     */
    public void doAuth (String[] params) {
        if (params == null || params.length != 2) return;

        String userID = params[0];
        String session = params[1];

        HomeMgr homeMgr = HomeMgr.getInstance();
        boolean ret = homeMgr.doAuth (mContext, userID, session);
        if (ret) {
            notifyUpdateWidget();
        }
    }

    /**
     * Switches the current home and refreshes unconditionally; the ids are passed on without an
     * emptiness check.
     */
    public void setCurrentHome (String[] params) {
        if (params == null || params.length != 2) return;

        String userID = params[0];
        String homeID = params[1];

        HomeMgr homeMgr = HomeMgr.getInstance();
        homeMgr.switchCurUserHome (mContext, userID, homeID);

        notifyUpdateWidget();
    }

    /**
     * 只要有更新或新增需求，都调此接口实现
     * @param params userID, userName, homeID, homeName, session, netID, meshNet, meshNet2, permission
     */
    public void updateOrAddHome (String[] params) {
        if (params == null || params.length != 9) return;

        String userID = params[0];
        String userName = params[1];
        String homeID = params[2];
        String homeName = params[3];
        String session = params[4];
        String netID = params[5];
        String meshNet = params[6];
        String meshNet2 = params[7];

        // If params[8] is not a JSON object, permission stays null and the home is still saved
        // without one.
        JSONObject permission = null;
        try{
            permission = new JSONObject(params[8]);
        }catch (JSONException e){
            e.printStackTrace();
        }

        HomeMgr homeMgr = HomeMgr.getInstance();
        homeMgr.logout (mContext, userID, false);
        homeMgr.updateHome (mContext, userID, userName, homeID, homeName, session, netID, meshNet, meshNet2, permission);

        log("@@@ setCurrentHome notifyUpdateWidget");
        notifyUpdateWidget();
    }

    public void renameHome (String[] params) {
        if (params == null || params.length != 3) return;

        String userID = params[0];
        String homeID = params[1];
        String newName = params[2];

        HomeMgr homeMgr = HomeMgr.getInstance();

        boolean ret = homeMgr.renameHome (mContext, userID, homeID, newName);
        if (ret) {
            notifyUpdateWidget();
        }
    }

    /**
     * 清零用户或退出登录
     * @param params userID
     */
    public void logout (String[] params) {
        if (params == null || params.length !=1) return;

        String userID = params[0];

        HomeMgr homeMgr = HomeMgr.getInstance();
        // Passes true, unlike the false used by init and updateOrAddHome, and refreshes whatever
        // the outcome.
        homeMgr.logout(mContext, userID, true);
        notifyUpdateWidget();
    }

    public void log (String[] params) {
        if (params == null || params.length <= 0) return;
        log (params[0]);
    }

    /**
     * Sends an explicit broadcast: setComponent targets MyAppWidgetProvider2 by class within this
     * package, with showDefault set to true and the package name as extras.
     */
    private void notifyUpdateWidget () {
        Intent intent = new Intent();
        intent.putExtra(Header.KEY_SHOW_DEFAULT, true);
        intent.putExtra(Header.KEY_PKG_NAME, mContext.getPackageName());
        intent.setAction(ACTION_UPDATE_ALL_4_8);
        intent.setComponent(new ComponentName (mContext, MyAppWidgetProvider2.class));
        mContext.sendBroadcast (intent);
    }

    /**
     * Static helper that needs no page or instance: it stores a sample init configuration for a
     * fixed user and saves one sample button through ConfigTool, bypassing init and setBtn.
     */
    public static void testInitAndSetBtn (Context context) {

        String initJsonStr = "{" +
                "'userName':'demo.user@mail.example'," +
                "'existHomes':[" +
                "{'homeID':'Ixpr1NzZI4','homeName':'T36'}," +
                "{'homeID':'0X1gwp3Cix','homeName':'Test'}]," +
                "'homeName' : 'T3612345678901234567'," +
                "'hostName' : 'https://cloud.smarthome.example/cloud/functions'," +
                "'appID' : 'YOUR_APP_ID'," +
                "'appKey':'YOUR_APP_KEY'," +
                "'clientKey':'YOUR_CLIENT_KEY'," +
                "'groupID':'Ixpr1NzZI4'," +
                "'userID':'Jj2kWHx60X'," +
                "'homeID':'Ixpr1NzZI4'," +
                "'session':'r:YOUR_SESSION_TOKEN'," +
                "'successTip':''," +
                "'failTip':'Operation failed'," +
                "'addTip':'Add'," +
                "'remoteControlFunc':'BridgeSend'," +
                "'getDevStateFunc':'checkDevStateForWidgetAndCtrl'," +
                "'getWidgetFunc':'getCurHomeWidgetBtns'," +
                "'server':'https://cloud.smarthome.example/cloud'," +
                "'appUrl':'DemoHomeApp'}";

        Log.i (TAG, "@@@@@@@@@  init  @@@@@@@@");
        Log.i (TAG, " initJson:" + initJsonStr);

        ConfigTool CsonfigTool = ConfigTool.getInstance();
        CsonfigTool.setWidgetCfg(context, initJsonStr, "Jj2kWHx60X");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isSupport", 1);

            if (CsonfigTool.getThemeStyle(context, "Jj2kWHx60X", "Ixpr1NzZI4") == ThemeColor.THEME_COLOR_BLACK)
            {
                jsonObject.put("style", 1);
            }else {
                jsonObject.put("style", 0);
            }
            JSONArray jsonBtArray = CsonfigTool.getBtnArray(context);
            if(jsonBtArray.length() == 0){
                for(int i = 0; i < ConfigTool.BT_IDS4.length; i++){
                    jsonBtArray.put(ConfigTool.BT_IDS4[i]);
                }
            }
            jsonObject.put("btnIDs", jsonBtArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String setBtnStr = "{'homeID':'Ixpr1NzZI4','userID':'Jj2kWHx60X',\"devID\":183," +
                "\"btnType\":1,\"btnID\" : 1,\"btnName\" : \"智能灯你好呀智能灯你好\"," +
                "\"btnIcon\" : \"plugin_uexskywidget_light_icon\"," +
                "\"switchCmdList\" : [\"b242b80304b700d1696900000000000000000000\", \"035e250304b700d1696900000000000000000000\"]," +
                "\"brightCmdList\" : [\"eefe6d0304b700c16969ffffff19\",\"92a9290304b700c16969ffffff32\"," +
                "\"33b4c60304b700c16969ffffff64\",\"29d1410304b700c16969ffffff96\"," +
                "\"64981e0304b700c16969ffffffc8\",\"bff2d10304b700c16969ffffffff\"]," +
                "\"type\":\"bleData\"}";

        Log.i (TAG, "@@@@@@@@@  setBtn  @@@@@@@@");
        boolean ret = CsonfigTool.setBtnConfig (context, WidgetBtn.jsonToBtnConfig (setBtnStr));
        Log.i (TAG, "setBtn ret:" + ret);
        // Broadcasts only when the button was saved and, unlike notifyUpdateWidget, sets no
        // showDefault extra.
        if (ret){
            Intent intent = new Intent();
            intent.putExtra(Header.KEY_PKG_NAME, context.getPackageName());
            intent.setAction(ACTION_UPDATE_ALL_4_8);
            intent.setComponent(new ComponentName(context, MyAppWidgetProvider2.class));
            context.sendBroadcast(intent);
        }

    }

}
