/*
 * Holds one user's server settings: host, app identity, session, user-facing tip texts and the
 * control function name. Values are set only by the constructor and read through getters.
 * WidgetBtn.execTask joins getHostName and getDevStateAndCtrlFunc with a slash to form its HTTP
 * URL.
 */
package com.qualetia;

public class WidgetConfig {
    public static final String KEY_HOST_NAME = "hostName";
    public static final String KEY_APP_ID = "appID";
    public static final String KEY_APP_KEY = "appKey";
    public static final String KEY_USER_ID = "userID";
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_SESSION = "session";
    public static final String KEY_GET_DEV_STATE_AND_CTRL_FUNC = "getDevStateFunc";
    public static final String KEY_REMOTE_CONTROL_FUNC = "remoteControlFunc";
    public static final String KEY_EXIST_HOMES = "existHomes";
    public static final String KEY_GROUP_ID = "groupID";
    public static final String KEY_HOME_ID = "homeID";
    public static final String KEY_HOME_NAME = "homeName";

    public static final String KEY_SUCCESS_TIP = "successTip";
    public static final String KEY_FAIL_TIP = "failTip";
    public static final String KEY_ADD_TIP = "addTip";

    /**
     * Every field starts as an empty string, but the constructor assigns all nine, so these
     * defaults never survive construction.
     */
    private String hostName = "";
    private String appID = "";
    private String appKey = "";
    private String session = "";
    private String successTip = "";
    private String failTip = "";
    private String addTip = "";
    private String userID = "";
    private String getDevStateAndCtrlFunc = "";

    /**
     * Arguments are stored as given with no checks, so a null replaces the empty-string default;
     * note that userID comes after the three tip texts in the parameter order.
     */
    public WidgetConfig(String hostName, String appID, String appKey, String session, String successTip, String failTip, String addTip, String userID, String getDevStateAndCtrlFunc) {
        this.hostName = hostName;
        this.appID = appID;
        this.appKey = appKey;
        this.session = session;
        this.successTip = successTip;
        this.failTip = failTip;
        this.addTip = addTip;
        this.userID = userID;
        this.getDevStateAndCtrlFunc = getDevStateAndCtrlFunc;
    }

    public String getHostName() {
        return hostName;
    }

    public String getAppID() {
        return appID;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSession() {
        return session;
    }

    public String getSuccessTip() {
        return successTip;
    }

    public String getFailTip() {
        return failTip;
    }

    public String getAddTip() {
        return addTip;
    }

    public String getDevStateAndCtrlFunc() {
        return getDevStateAndCtrlFunc;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Covers every field except getDevStateAndCtrlFunc.
     */
    @Override
    public String toString() {
        return "WidgetConfig [hostName=" + hostName + ", appID=" + appID
                + ", appKey=" + appKey + ", session=" + session
                + ", successTip=" + successTip + ", failTip=" + failTip
                + ", addTip=" + addTip + ", userID=" + userID + "]";
    }

}
