/*
 * Holds one widget button's settings, aimed at a device, group or scene, and converts them to and
 * from JSON with jsonToBtnConfig and toConfigStr. Each execTask overload runs a command on a new
 * thread and routes it by connection type. With no network it reports an error; on Wi-Fi with a
 * bridge it sends over SocketApi; otherwise it sends an HTTP request to the configured host.
 * Results go to the ITaskCallback kept in interCb, while execLog and lastTime collect timed step
 * notes across routes. A missing bridge re-enters the same overload with retry set, so the log and
 * timer carry on.
 */
package com.qualetia;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.qualetia.lan.NetType;
import com.qualetia.lan.SocketApi;
import com.qualetia.lan.WidgetNetInter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场景配置类，主要包括控制设备的配置参数
 *
 */
public class WidgetBtn {

	/**
	 * Values for btnType; after a successful HTTP switch, a button of any type other than
	 * BTN_TYPE_DEVICE is saved back through ConfigTool.setBtnConfig.
	 */
	public static final int BTN_TYPE_DEVICE = 1;
	public static final int BTN_TYPE_GROUP = 2;
	public static final int BTN_TYPE_SCENE = 3;
	/**
	 * proType codes for remote sockets and switches; neither falls in the range that enables
	 * brightness or color control.
	 */
	public static final int SOCKET = 21;// 远程开关类对应type21
	public static final int SWITCH = 22;// 远程开关类对应type22
	/**
	 * The values 23 to 27 are the proType range that isSupportBrightCtrl accepts, and 26 and 27
	 * are the ones isSupportColorCtrl accepts.
	 */
	public static final int DIMMER = 23;// 调光灯 ,不支持调节颜色 type23
	public static final int LAMP_WHITE = 24;// 带CCT白光灯 type24
	public static final int LAMP_CCT = 25;// type25
	public static final int LAMP_COLOR = 26;// 彩灯 type26
	public static final int LAMP_RGB = 27;// type27

	/**
	 * JSON keys shared by toConfigStr and jsonToBtnConfig, so a written config string reads back
	 * under the same names; KEY_PRO_TYPE and KEY_PRO_STYPE hold the same text that jsonToBtnConfig
	 * reads as literals.
	 */
	public static final String KEY_DEV_ID = "devID";
	public static final String KEY_HOME_ID = "homeID";
	public static final String KEY_BTN_TYPE = "btnType";
	public static final String KEY_BTN_ICON = "btnIcon";
	public static final String KEY_BTN_ID = "btnID";
	public static final String KEY_BTN_NAME = "btnName";
	public static final String KEY_SWITCH_CMDS = "switchCmdList";
	public static final String KEY_BRIGHT_CMDS = "brightCmdList";
	public static final String KEY_SWITCH_CMD_INDEX = "switchCmdIndex";
	public static final String KEY_DO_TYPE = "type";
	public static final String KEY_USER_ID = "userID";
	public static final String KEY_PRO_TYPE = "proType";
	public static final String KEY_PRO_STYPE = "proStype";

	private String devID = "";
	private int btnType = BTN_TYPE_DEVICE;
	private String btnIcon = "";
	private int btnID = 0;
	private String btnName = "";
	private JSONArray switchCmdList = new JSONArray();
	private JSONArray brightCmdList = new JSONArray();
	/**
	 * Position in switchCmdList of the command execTask sends; the setters use 0 for reverse, 1
	 * for off and 2 for on.
	 */
	private int switchCmdIndex = 0;
	private String type = "";
	/**
	 * Replaced by every execTask call, and the nested callbacks read this field, so a second call
	 * before the first finishes makes both report to the newer callback.
	 */
	private ITaskCallback interCb = null;

	/**
	 * -1 marks an unknown product type, which fails both isSupportBrightCtrl and
	 * isSupportColorCtrl.
	 */
	private int proType = -1;
	private int proStype= -1;

	public static enum SCENE_OPTION {
		SCENE_OPTION_EFFECT,
		SCENE_OPTION_ENABLE,
		SCENE_OPTION_DISABLE,
	}
	
	/**
	 * Built from the platform release and device model when each instance is created, and placed
	 * in mHttpHead as the User-Agent entry.
	 */
	public final String UA = "Mozilla/5.0 (Linux; U; Mobile; Android "+Build.VERSION.RELEASE+";" + Build.MODEL + " Build/FRF91 )";
	private Hashtable<String, String> mHttpHead;
	private String charset = "UTF-8";
	HttpURLConnection mConnection = null;
	private OutputStream outputStream;
	private InputStream mInStream;
	private PrintWriter writer;
	private Map<String, List<String>> headers;
	
	public static final String SENCETYPE = "wifiGw";
	private String response = null; 	// the final http response

	private String userID = "";
	private String homeID = "";

	/**
	 * Time of the previous logged step; each take: value in execLog is the milliseconds elapsed
	 * since it, and most steps then reset it.
	 */
	private long lastTime = 0;
	/**
	 * Text trace of the current attempt, with steps numbered 1 to 5 by route; reset only by a
	 * non-retry execTask, so a LAN fallback appends to the same trace.
	 */
	private StringBuilder execLog;
	/**
	 * The JSONArray arguments are stored as references, so later changes to those arrays show
	 * through the getters and toConfigStr.
	 */
	public WidgetBtn(String userID, String homeID, int btnType, int btnID, String btnIcon,
			String btnName, JSONArray switchCmdList,
			int switchCmdIndex, JSONArray brightCmdList, String type, String devID, int proType, int proStype) {
		this.userID = userID;
		this.homeID = homeID;
		this.btnType = btnType;
		this.btnID = btnID;
		this.btnName = btnName;
		this.switchCmdList = switchCmdList;
		this.brightCmdList = brightCmdList;
		this.btnIcon = btnIcon;
		this.switchCmdIndex = switchCmdIndex;
		this.type = type;
		this.devID = devID;
		this.proType = proType;
		this.proStype = proStype;
		// Created here as well, so a call with retry true on a fresh button still has a log to
		// append to.
		execLog = new StringBuilder();
		// Field initializers such as UA and charset have already run at this point, so the header
		// map gets their values.
		initNecessaryHeader();
	}

	/**
	 * Sends the command at switchCmdIndex. Nothing happens when cb is null; otherwise
	 * onExecPrepare runs on the calling thread before the worker starts, and the outcome arrives
	 * later through onExecResult.
	 */
	public void execTask(final Context ctx, final int appID, final Handler handler, ITaskCallback cb, final boolean retry) {
		interCb = cb;
		Log.i("uexSkyWidget", "this.interCb:" + interCb);
		if (interCb != null) {
			// Only the first attempt prepares the callback and restarts the trace; a fallback
			// keeps both.
			if (!retry) {
				interCb.onExecPrepare(ctx, appID, this);
				execLog = new StringBuilder();
				lastTime = System.currentTimeMillis();
			}
			Log.i("uexSkyWidget", "@@@ start execTask time0:" + System.currentTimeMillis());
			// Captured so the nested callbacks can pass this button to onExecResult.
			final WidgetBtn btn = this;
			new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder idf = new StringBuilder();
					idf.append(" ~~~ switch before time:" + System.currentTimeMillis());
					Log.i("uexSkyWidget", idf.toString());
                    // The home lookup and network check run on the worker thread, after the caller
                    // has returned.
                    final HomeInfo homeInfo = HomeMgr.getInstance().loadHomeByUseIDHomeID(ctx, getUserID(), getHomeID());
                    final NetType netType = WidgetUtil.checkConnectType(ctx);
                    Log.i("uexSkyWidget", "=====network ...netType:" + netType);
                    SocketApi socketApi = SocketApi.getInstance(ctx);
                    if(netType == NetType.NET_CONNECT_NONE) {
						socketApi.isHaveBridge(true);
						// Posted to handler so the offline result reaches the callback on the
						// handler's thread, as the HTTP result does.
						handler.post(new Runnable() {
							@Override
							public void run() {
								interCb.onExecResult(ctx, appID, btn, false, HttpRequestResult.OP_NETWORK_ERROR);
							}
						});
                    }else if (netType == NetType.NET_CONNECT_WIFI  && socketApi.isHaveBridge(true)){
						execLog.append("\n1>control by lan mode...start time:" + System.currentTimeMillis());
						lastTime = System.currentTimeMillis();
						Log.i("uexSkyWidget", "=====network lan...start time:" + System.currentTimeMillis());
						final long time = System.currentTimeMillis();
						// optString gives an empty command when switchCmdIndex lies past the list
						// end, e.g. index 2 in a two-entry list.
						JSONObject data = WidgetUtil.getFormEntity(btn, homeInfo, switchCmdList.optString(switchCmdIndex));
						// Only the data object inside the Request wrapper is kept, then rewrapped
						// under data for the LAN message.
						JSONObject dd = data.optJSONObject("Request").optJSONObject("data");

						JSONObject requestData = new JSONObject();
						try {
							requestData.put("data", dd);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						socketApi.sendData(homeInfo, requestData.toString(),false,true,new WidgetNetInter.SendDataInterface() {
							@Override
							public void onSendDataCallback(int err) {
								// Unlike the HTTP route, this result is not posted to handler, so
								// it reaches interCb on whatever thread SocketApi calls back on.
								execLog.append("\n2>control by lan mode...sendData done:" + err + " time:" + System.currentTimeMillis() + " take:" + (System.currentTimeMillis() - lastTime));
								ConfigTool.getInstance().clipData(ctx, execLog.toString());
								Log.i("uexSkyWidget", "=====network lan...sendData time:" + time);
								Log.i("uexSkyWidget", "on tcp send error:" + err);
								// An error code of 1 is the only failure; any other value counts
								// as success.
								if (err == 1) {
									interCb.onExecResult(ctx, appID, btn, false, HttpRequestResult.OP_NETWORK_ERROR);
								} else {
									interCb.onExecResult(ctx, appID, btn, true, HttpRequestResult.OP_SUCCESS);
								}
							}

						}, new WidgetNetInter.BridgeNotFoundInterface() {
                            @Override
                            public void onBridgeNotFound() {
                                execLog.append("\n3>control by lan mode...bridge not found time:" + System.currentTimeMillis() + " take:" + (System.currentTimeMillis() - lastTime));
                                lastTime = System.currentTimeMillis();
								// 局域网未找到网桥时，改走远程控制重试
								execTask(ctx, appID, handler, cb, true);
                            }
                        });

                    }else {
						socketApi.isHaveBridge(true);
						execLog.append("\n4>control by wlan mode...start time:" + System.currentTimeMillis() + " take:" + (System.currentTimeMillis() - lastTime));
						lastTime = System.currentTimeMillis();
						Log.i("uexSkyWidget", "=====network wlan...start time:" + System.currentTimeMillis() + " getUserID():" + getUserID());
						HttpRequest httpRequest = new HttpRequest();
						// Host and function come from the per-user config; host h and function f
						// give the URL h/f.
						WidgetConfig widgetConfig = ConfigTool.getInstance().getWidgetCfg(ctx, getUserID());
						String url = widgetConfig.getHostName() + "/" + widgetConfig.getDevStateAndCtrlFunc();
						final WidgetBtn btn1 = btn;
						httpRequest.doOKHttpRequest(url, btn, widgetConfig, new HttpRequest.HttpInter() {
							@Override
							public void httpCb(String respond) {
								Log.i("uexSkyWidget", "=====doOKHttpRequest respond:" + respond);
								// The reply is parsed on the HTTP callback thread; only the parsed
								// result is handed to handler.
								final HttpRequestResult requestResult = httpRequest.analyseHttpRequestResult(respond);
								handler.post(new Runnable() {
									@Override
									public void run() {
										execLog.append("\n5>control by wlan mode...end time:" + System.currentTimeMillis() + " requestResult:" + requestResult + " take:" + (System.currentTimeMillis() - lastTime));
										ConfigTool.getInstance().clipData(ctx, execLog.toString());
										Log.i("uexSkyWidget", "=====network wlan...done requestResult:" + requestResult + " time:" + System.currentTimeMillis());
										if (requestResult == HttpRequestResult.OP_SUCCESS) {
											interCb.onExecResult(ctx, appID, btn1, true, requestResult);
											// Group and scene buttons are saved again after a
											// successful switch; device buttons are not, and the
											// brightness overload saves nothing.
											if (btnType != BTN_TYPE_DEVICE) {
												ConfigTool.getInstance().setBtnConfig(ctx, btn1);
											}
										} else {
											interCb.onExecResult(ctx, appID, btn1, false, requestResult);
										}
									}
								});

							}
						}, homeInfo, switchCmdList.optString(switchCmdIndex));
					}
                }
            }).start();
		}
	}


	/**
	 * Brightness counterpart of execTask: sends the entry of brightCmdList at brightCmdIndex over
	 * the same three routes. Here the home and widget config are both loaded before the network
	 * check.
	 */
	public void execTask(final Context ctx, final int appID, final Handler handler, final int brightCmdIndex, ITaskCallback cb, final boolean retry) {
		interCb = cb;
		if (interCb != null) {
			// Unlike the switch overload, the trace and timer are reset before onExecPrepare runs.
			if (!retry) {
				execLog = new StringBuilder();
				lastTime = System.currentTimeMillis();
				interCb.onExecPrepare(ctx,appID,this);
			}
			StringBuilder idf = new StringBuilder();
			idf.append(" ~~~ set bright before time:" + System.currentTimeMillis());
			Log.i("uexSkyWidget", idf.toString());
			final WidgetBtn btn = this;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final HomeInfo homeInfo = HomeMgr.getInstance().loadHomeByUseIDHomeID(ctx, getUserID(), getHomeID());
					WidgetConfig widgetConfig = ConfigTool.getInstance().getWidgetCfg(ctx, getUserID());
					SocketApi socketApi = SocketApi.getInstance(ctx);
					final NetType netType = WidgetUtil.checkConnectType(ctx);
					if (netType == NetType.NET_CONNECT_NONE) {
                        Log.i("uexSkyWidget", "=====network none..." );
						socketApi.isHaveBridge(true);
						handler.post(new Runnable() {
							@Override
							public void run() {
								interCb.onExecResult(ctx, appID, btn, false, HttpRequestResult.OP_NETWORK_ERROR);
							}
						});
					} else if ((netType == NetType.NET_CONNECT_WIFI && socketApi.isHaveBridge(true))) {
						execLog.append("\n1>control mode by lan...start time:" + System.currentTimeMillis() + " take:" + (System.currentTimeMillis() - lastTime));
						lastTime = System.currentTimeMillis();
						Log.i("uexSkyWidget", "=====network lan..." );
						// brightCmdIndex is not bounded here; an index past the list end yields an
						// empty command, as in the switch overload.
						JSONObject data = WidgetUtil.getFormEntity(btn, homeInfo, brightCmdList.optString(brightCmdIndex));
						JSONObject dd = data.optJSONObject("Request").optJSONObject("data");
						JSONObject requestData = new JSONObject();
						try {
							requestData.put("data", dd);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						socketApi.sendData(homeInfo, requestData.toString(), false, true, new WidgetNetInter.SendDataInterface() {
                            @Override
                            public void onSendDataCallback(int err) {
                                Log.i("uexSkyWidget", "on tcp send error:" + err);
                                execLog.append("\n2>control mode by lan... sendData done time:" + System.currentTimeMillis() + " error:" + err + " take:" + (System.currentTimeMillis() - lastTime));
                                ConfigTool.getInstance().clipData(ctx, execLog.toString());
								if (err == 1) {
									interCb.onExecResult(ctx, appID, btn, false, HttpRequestResult.OP_NETWORK_ERROR);
								} else {
									interCb.onExecResult(ctx, appID, btn, true, HttpRequestResult.OP_SUCCESS);
								}
							}

                        }, new WidgetNetInter.BridgeNotFoundInterface() {
                            @Override
                            public void onBridgeNotFound() {
                                execLog.append("\n3>control mode by lan... onBridgeNotFound time:" + System.currentTimeMillis() + " take:" + (System.currentTimeMillis() - lastTime));
                                lastTime = System.currentTimeMillis();
								// 局域网未找到网桥时，改走远程控制重试
								execTask(ctx, appID, handler, brightCmdIndex, cb, true);
                            }
                        });
					}else {
						socketApi.isHaveBridge(true);
						Log.i("uexSkyWidget", "=====network wlan..." );
						execLog.append("\n4>control mode by wlan... time:" + System.currentTimeMillis() + " take:" + (System.currentTimeMillis() - lastTime));
						lastTime = System.currentTimeMillis();
						HttpRequest httpRequest = new HttpRequest();
						// The URL is built exactly as in the switch overload; only the command
						// passed as the last argument differs.
						String url = widgetConfig.getHostName() + "/" + widgetConfig.getDevStateAndCtrlFunc();
						final WidgetBtn btn1 = btn;
						httpRequest.doOKHttpRequest(url, btn, widgetConfig, new HttpRequest.HttpInter() {
							@Override
							public void httpCb(String respond) {

								final HttpRequestResult requestResult = httpRequest.analyseHttpRequestResult(respond);
								handler.post(new Runnable() {
									@Override
									public void run() {
										execLog.append("\n5>control mode by wlan... done time:" + System.currentTimeMillis() + " requestResult:" + requestResult + " take:" + (System.currentTimeMillis() - lastTime));
										ConfigTool.getInstance().clipData(ctx, execLog.toString());
										if (requestResult == HttpRequestResult.OP_SUCCESS) {
											interCb.onExecResult(ctx, appID, btn1, true, requestResult);
										} else {
											interCb.onExecResult(ctx, appID, btn1, false, requestResult);
										}
									}
								});
							}
						}, homeInfo, brightCmdList.optString(brightCmdIndex));
					}
				}
			}).start();
		}
	}


	/**
	 * Parses a config string such as one written by toConfigStr. Returns null for null, empty or
	 * malformed input, or when btnName, type, userID or homeID is missing, since getString throws
	 * for those; every other field falls back to a default.
	 */
	public static WidgetBtn jsonToBtnConfig(String jsonStr) {
		try {
			if (jsonStr != null && !jsonStr.equals("")) {
				JSONObject jsonObject = new JSONObject(jsonStr);
				int proType = jsonObject.optInt("proType", -1);
				int proStype = jsonObject.optInt("proStype", -1);
				// Without a top-level proType, the nested target object supplies type and stype.
				// If target is absent both stay -1; if target lacks them optInt gives 0, so an
				// empty target object yields proType 0 and proStype 0.
				if (proType  == -1) {
					JSONObject targetJSon = jsonObject.optJSONObject("target");
					if (targetJSon != null) {
						proType = targetJSon.optInt("type");
						proStype = targetJSon.optInt("stype");
					}
				}
				String devID = jsonObject.optString(KEY_DEV_ID);
				int btnType = jsonObject.optInt(KEY_BTN_TYPE, BTN_TYPE_DEVICE);
				String btnName = jsonObject.getString(KEY_BTN_NAME);
				// A missing switch list becomes an empty one (execTask then sends an empty command);
				// a missing bright list stays null, which every caller checks.
				JSONArray cmds = jsonObject.optJSONArray(KEY_SWITCH_CMDS);
				JSONArray brightCmds = jsonObject.optJSONArray(KEY_BRIGHT_CMDS);
				if (cmds == null) {
					cmds = new JSONArray();
				}
				String btnIcon = jsonObject.optString(KEY_BTN_ICON);
				String type = jsonObject.getString(KEY_DO_TYPE);
				int btnID = jsonObject.optInt(KEY_BTN_ID);
				// A missing index reads as 0, the reverse command.
				int index = jsonObject.optInt(KEY_SWITCH_CMD_INDEX);
				String userID = jsonObject.getString(KEY_USER_ID);
				String homeID = jsonObject.getString(KEY_HOME_ID);
				return new WidgetBtn(userID, homeID, btnType, btnID, btnIcon,
						btnName, cmds, index, brightCmds, type, devID, proType, proStype);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("uexSkyWidget", "e:"+e.toString());
		}
		return null;
	}

	public int getBtnID() {
		return btnID;
	}
	
	public String getBtnName(){
		return btnName;
	}
	
	public String getBtnIcon(){
		return btnIcon;
	}
	
	public JSONArray getBrightCmdList(){
		return brightCmdList;
	}
	
	public JSONArray getSwitchCmdList(){
		return switchCmdList;
	}
	
	/**
	 * Equality is by btnID alone, so two configs with the same ID but different names or commands
	 * compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		WidgetBtn that = (WidgetBtn) o;
		if (btnID != that.btnID)
			return false;
		return true;
	}

	/**
	 * Writes every key that jsonToBtnConfig reads, with proType at the top level so reading it
	 * back skips the target fallback. A null brightCmdList leaves that key out, and it reads back
	 * as null. Returns null if a put throws JSONException.
	 */
	public String toConfigStr() {
		JSONObject config = new JSONObject();
		try {
			config.put(KEY_DEV_ID, devID);
			config.put(KEY_BTN_ID, btnID);
			config.put(KEY_BTN_TYPE, btnType);
			config.put(KEY_PRO_TYPE, proType);
			config.put(KEY_PRO_STYPE, proStype);
			config.put(KEY_BTN_NAME, btnName);
			config.put(KEY_BTN_ICON, btnIcon);
			config.put(KEY_SWITCH_CMDS, switchCmdList);
			config.put(KEY_SWITCH_CMD_INDEX, switchCmdIndex);
			config.put(KEY_BRIGHT_CMDS, brightCmdList);
			config.put(KEY_DO_TYPE, type);
			config.put(KEY_USER_ID,userID);
			config.put(KEY_HOME_ID,homeID);
			return config.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds mHttpHead from scratch, so calling it again discards any earlier entries.
	 */
	private void initNecessaryHeader() {
		mHttpHead = new Hashtable<String, String>();
		// 浏览器可以接受的MIME类型。*/*表示任何类型都可以接受。
		mHttpHead.put("Accept", "*/*");
		// 指定请求字符串的类型
		mHttpHead.put("Charset", charset);
		// 告诉服务器这是什么端发出的请求
		mHttpHead.put("User-Agent", UA);
		// 指定什么类型的连接
		mHttpHead.put("Connection", "Keep-Alive");
		// 可以接受的压缩编码
		mHttpHead.put("Accept-Encoding", "gzip, deflate");
	}
	
	/**
	 * Also lists the callback and HTTP fields, so the output shows which callback the last
	 * execTask stored.
	 */
	@Override
	public String toString() {
		return "WidgetBtn [tag=uexSkyWidget,"+" devID=" + devID + ", btnType=" + btnType
				+ ", btnIcon=" + btnIcon + ", btnID=" + btnID + ", btnName="
				+ btnName + ", switchCmdList=" + switchCmdList
				+ ", brightCmdList=" + brightCmdList + ", switchCmdIndex="
				+ switchCmdIndex + ", type=" + type + ", interCb=" + interCb
				+ ", UA=" + UA + ", mHttpHead=" + mHttpHead + ", charset="
				+ charset + ", mConnection=" + mConnection + ", outputStream="
				+ outputStream  + ", mInStream=" + mInStream
				+ ", writer=" + writer + ", headers=" + headers+ ", SENCETYPE="
				+ SENCETYPE + ", response=" + response + "]";
	}

	public int getBtnType() {
		return btnType;
	}

	public String getType() {
		return type;
	}
	
	public String getDevID(){
		return devID;
	}

	public String getUserID() {
		return userID;
	}

	public String getHomeID() {
		return homeID;
	}

	/**
	 * Each setter only moves the index; nothing is sent until execTask runs.
	 */
	public void setReverseCmd(){
		switchCmdIndex = 0;
	}

	public void setTurnOnCmd(){
		switchCmdIndex = 2;
	}

	public void setTurnOffCmd(){
		switchCmdIndex = 1;
	}


	/**
	 * Starts at SCENE_OPTION_EFFECT on every new instance, including one rebuilt from a config
	 * string, because toConfigStr does not write it.
	 */
	private SCENE_OPTION sceneOption = SCENE_OPTION.SCENE_OPTION_EFFECT;

	public void disableScene(){
		sceneOption = SCENE_OPTION.SCENE_OPTION_DISABLE;
	}

	public void enableScene(){
		sceneOption = SCENE_OPTION.SCENE_OPTION_ENABLE;
	}

	public void ActiveScene(){
		sceneOption = SCENE_OPTION.SCENE_OPTION_EFFECT;
	}

	public SCENE_OPTION getSceneOption(){
		return sceneOption;
	}

	/**
	 * e.g. LAMP_CCT (25) supports brightness but not color, and SWITCH (22) supports neither.
	 */
	public  boolean isSupportBrightCtrl(){
		return (proType  <= LAMP_RGB && proType >= DIMMER) ;
	}

	public boolean isSupportColorCtrl(){
		return (proType <= LAMP_RGB && proType >= LAMP_COLOR);
	}

	public int getProType() {
		return proType;
	}

	/**
	 * Changing proType changes what isSupportBrightCtrl and isSupportColorCtrl report and what
	 * toConfigStr writes.
	 */
	public void setProType(int proType) {
		this.proType = proType;
	}

	public int getProStype() {
		return proStype;
	}

	public void setProStype(int proStype) {
		this.proStype = proStype;
	}
}
