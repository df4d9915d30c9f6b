/*
 * Drives an eight-button home-screen widget that sends device commands. It builds each widget's
 * RemoteViews from the current user's home and button config, caches them per widget ID, and turns
 * taps into work; taps arrive as PendingIntent broadcasts, or through ActiveService below Android
 * 8. A tap is held for 200 ms to tell a single tap, which queues the button's command, from a
 * double tap, which switches that widget into a brightness or single-switch panel that closes
 * itself after 3 seconds. Queued commands run one at a time: doJob starts the head of the
 * per-widget list, and TaskCallback removes it on result and starts the next, while showBusy swaps
 * between the spinner, a tip panel and the normal view. Each broadcast may reach a new receiver
 * object, so per-widget state sits in static maps keyed by widget ID, and many screen changes end
 * in a full rebuild through updateAllAppWidgets.
 */
package com.qualetia;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.qualetia.lan.SocketApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 功能：Widget 更新， 处理点击事件等功能的 BroadcastReceiver;
 *
 */
@SuppressLint({"NewApi", "UseSparseArrays"})
public class MyAppWidgetProvider2 extends AppWidgetProvider {

	private static final String TAG = "qjp MyAppWidgetProvider2";
	// Gates only the state dump in prtSet; log() writes regardless of this flag.
	private static final boolean isDebug = true;
	// Public so other components can send it. onReceive matches it by checking that the received
	// action is contained in this string, and a match triggers a full rebuild.
	public static final String ACTION_UPDATE_ALL = "pelletia.widget.update.all8";
	// Each action below is accepted by onReceive only when the intent's pkgName extra equals this
	// app's package; getPendingIntent always adds that extra.
	private static final String WIDGET_CLICK_ACTION = "pelletia.widget.click.action8"; //8个按钮的点击事件
	private static final String BRIGHT_CLICK_ACTION = "pelletia.widget.bright.click.action8"; //亮度调节
	private static final String BRIGHT_RET_ACTION = "pelletia.widget.bright.ret.action8";
	private static final String BTN_CONFIG_ACTION = "pelletia.widget.btn.config.action8";
	private static final String HOME_SWITCH_ACTION = "pelletia.widget.home.switch.action8";
	private static final String HOME_SWITCH_CANCEL_ACTION = "pelletia.widget.home.switch.cancel.action8";
	private static final String HOME_SURE_ACTION = "pelletia.widget.home.sure.action8";
	// Unlike most actions here it has no 8 suffix, and onReceive compares it with equals rather
	// than contains.
	private static final String HOME_SET_CURRENT_HOME = "pelletia.widget.set.current.home.action";
	private static final String SWITCH_ON_ACTION = "pelletia.widget.switch.on.action8"; //Widget 单开关
	private static final String SWITCH_OFF_ACTION = "pelletia.widget.switch.off.action8";
	private static final String SWITCH_CANCEL_ACTION = "pelletia.widget.switch.cancel.action8";
	// Default for the appID extra. It is also the "no button" marker for buttonId in the
	// home-switch branch of onReceive.
	private static final int APPID_NONE = -1;
	// Used both after a double tap and after the last queued command finishes, so a panel stays
	// open for 3000 ms after the latest activity.
	private static final int CANCEL_BRIGHT_DELAY = 3000; //自动退出调节模式的延时(毫秒)
	// Period in ms between spinner frames. With eight frames, one full turn takes 8 × 600 = 4800
	// ms.
	private static final int REFRESH_TIME = 600;
	private static final String selectHomeTxtColor = "#2096d3"; //切换桥器 选中的颜色值

	/**
	 * 一个桥器一共8个控制按钮
	 */
	private int[] btnItems = new int[] {
			EUExUtil.getResIdID ("btn_item_1"),
			EUExUtil.getResIdID ("btn_item_2"),
			EUExUtil.getResIdID ("btn_item_3"),
			EUExUtil.getResIdID ("btn_item_4"),
			EUExUtil.getResIdID ("btn_item_5"),
			EUExUtil.getResIdID ("btn_item_6"),
			EUExUtil.getResIdID ("btn_item_7"),
			EUExUtil.getResIdID ("btn_item_8")

	};


	/**
	 * 左上角标题栏：点击跳转到应用，右侧图标切换桥器
	 */
	private final int gotoApp = EUExUtil.getResIdID ("title_bar_jump_id");
	// Right title icon. initHomeName swaps its image and its tap target between opening the home
	// picker, closing the picker and leaving a panel.
	private final int switchHome = EUExUtil.getResIdID ("title_bar_switch_home_id"); //切换桥器的图标
	private final int titleID = EUExUtil.getResIdID ("title_bar_title_id"); //TextView 显示应用名
	// Clickable slot views. Index i here lines up with index i of widgetImg, widgetImgLinear,
	// widgetTv and ConfigTool.BT_IDS8, and the length of 8 caps how many homes the picker can
	// show.
	private int[] btnIDs = new int[] {
        EUExUtil.getResIdID("btn1"),
        EUExUtil.getResIdID ("btn2"),
        EUExUtil.getResIdID ("btn3"),
        EUExUtil.getResIdID ("btn4"),
        EUExUtil.getResIdID ("btn5"),
        EUExUtil.getResIdID ("btn6"),
        EUExUtil.getResIdID ("btn7"),
        EUExUtil.getResIdID ("btn8")
	};

	// Static because the loading TimerTask indexes it. The white frames are used on the black
	// theme and the black frames otherwise.
	static int[] whiteLoadIcons = new int[] { //白色的菊花
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_1_white"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_2_white"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_3_white"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_4_white"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_5_white"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_6_white"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_7_white"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_8_white")
	};

	static int[] blackLoadIcons = new int[] { //黑色的菊花
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_1_black"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_2_black"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_3_black"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_4_black"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_5_black"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_6_black"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_7_black"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_loading_8_black")
	};

	// Six level buttons. The i-th sends buttonId i, which onReceive uses as an index into
	// brightBtnsBg and passes to execTask.
	private int[] briIDs = new int[]{ //亮度调节按钮
        EUExUtil.getResIdID("br1"),
        EUExUtil.getResIdID("br2"),
        EUExUtil.getResIdID("br3"),
        EUExUtil.getResIdID("br4"),
        EUExUtil.getResIdID("br5"),
        EUExUtil.getResIdID("br6")
	};
	// Only its length is read in this class, as the bound check in the brightness-click branch of
	// onReceive.
	private int[] briValues = new int[]{ 1, 2, 4, 6, 8, 10}; //亮度级别
	private int[] briRetIDs = new int[]{ //ret表示取消
            EUExUtil.getResIdID("ret1"),
            EUExUtil.getResIdID("ret2")
	};
	private int[] briRetValue = new int[]{ 1, 2 };
	private int[] addImg = new int[] { // 白色和蓝色的加号
            EUExUtil.getResDrawableID("plugin_uexskywidget_add_icon_white"),
            EUExUtil.getResDrawableID("plugin_uexskywidget_add_icon_blue")
	};

	// ImageViews of the slots. widgetImgLinear holds their containers, which are what gets hidden
	// when a slot has no icon.
	private int[] widgetImg = new int[] {
            EUExUtil.getResIdID("img1"),
            EUExUtil.getResIdID("img2"),
            EUExUtil.getResIdID("img3"),
            EUExUtil.getResIdID("img4"),
            EUExUtil.getResIdID("img5"),
            EUExUtil.getResIdID("img6"),
            EUExUtil.getResIdID("img7"),
            EUExUtil.getResIdID("img8")
	};

	private int[] widgetImgLinear = new int[] {
        EUExUtil.getResIdID("img1_linear"),
        EUExUtil.getResIdID("img2_linear"),
        EUExUtil.getResIdID("img3_linear"),
        EUExUtil.getResIdID("img4_linear"),
        EUExUtil.getResIdID("img5_linear"),
        EUExUtil.getResIdID("img6_linear"),
        EUExUtil.getResIdID("img7_linear"),
        EUExUtil.getResIdID("img8_linear")
	};

	private int[] widgetTv = new int[] {
            EUExUtil.getResIdID("tv1"),
            EUExUtil.getResIdID("tv2"),
            EUExUtil.getResIdID("tv3"),
            EUExUtil.getResIdID("tv4"),
            EUExUtil.getResIdID("tv5"),
            EUExUtil.getResIdID("tv6"),
            EUExUtil.getResIdID("tv7"),
            EUExUtil.getResIdID("tv8")
	};

	// Highlight behind each level button. Every rebuild hides all of them, and onReceive shows the
	// tapped one.
	private int[] brightBtnsBg = new int[]{ //亮度调节点击到的 中间灰色块
        EUExUtil.getResIdID("br1_bg"),
        EUExUtil.getResIdID("br2_bg"),
        EUExUtil.getResIdID("br3_bg"),
        EUExUtil.getResIdID("br4_bg"),
        EUExUtil.getResIdID("br5_bg"),
        EUExUtil.getResIdID("br6_bg")
	};
	// Read once per receiver instance. initTipBtn shows it on first use when any button has
	// brightness commands.
	private String doubleClickBrightTip = EUExUtil.getString("uex_sky_widget_double_click_set_bright_tip");
	private int[] brWhiteIcon = new int[] { //亮度白色图标
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_1"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_2"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_3"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_4"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_5"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_6")
	};
	private int[] brGreyIcon = new int[] { //亮度灰色图标
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_1"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_2"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_3"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_4"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_5"),
        EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_6")
	};

	// Both themes append SUF_WHITE to the icon name, so an icon named "lamp" resolves to the
	// drawable "lamp_white".
	private final String SUF_WHITE = "_white";
	private final String SUF_BLUE = "_blue";
	// Extra key for the widget ID; getPendingIntent writes the same literal "appID".
	private final String KEY_APP_ID = "appID";

	// Main-thread handler shared by the 200 ms single-tap delay, the 3 s panel timeout, the
	// spinner frames and execTask.
	static Handler mHandler = new Handler(Looper.getMainLooper());
	// Button of a tap still waiting for a possible second tap. It is process-wide, so only one
	// pending tap exists across all widgets. It is reset to null by MyRunnable, by a second tap
	// and by the panel-exit paths.
	private static WidgetBtn lastClickWidgetBtn = null;
	// Set by initWidgetStyle on each rebuild and read by the spinner and icon code. A single value
	// serves all widgets.
	static ThemeColor curTheme = ThemeColor.THEME_COLOR_BLACK;
	// Widget IDs known to the process. It is refilled from AppWidgetManager when it is empty or
	// when a cached view is missing.
	private static Set<Integer> idsSet = new HashSet<Integer>();
	// Maps a widget ID to the button whose brightness panel is open. When views are built, an
	// entry here takes precedence over switchDoubleClick.
	private static HashMap<Integer, WidgetBtn> brightDoubleClick = new HashMap<Integer, WidgetBtn>(); //双击进入背光亮度调节模式
	// Maps a widget ID to true while the home picker replaces the eight buttons.
	private static HashMap<Integer, Boolean> switchHomeClick = new HashMap<Integer, Boolean>(); //切换桥器的图盘模式
	// Per-widget FIFO of pending buttons. The head is the one running, and only
	// TaskCallback.onExecResult removes a finished head.
	private static HashMap<Integer, List<WidgetBtn>> jobList = new HashMap<Integer, List<WidgetBtn>>(); //任务列表，健值是 appID,值是桥器的按钮列表；
	// Latest RemoteViews per widget ID. showBusy, the spinner and the brightness highlight edit
	// these objects in place and push them again.
	private static HashMap<Integer, RemoteViews> allWidgets = new HashMap<Integer, RemoteViews>(); //所有的 widget 图标列表；
	private static ITaskCallback callback = new TaskCallback();
	private static String addTip = "Add"; //加号下面的提示文字
	private static final int homeLogo = EUExUtil.getResDrawableID("plugin_uexskywidget_switch_home");
	private static final int backLogo = EUExUtil.getResDrawableID("plugin_uexskywidget_back_icon_white"); //右上角切换桥器，切换回桥器主界面
	// Static and shared by all widgets. showBusy writes it as the tip button's buttonId, so it
	// must be set before showBusy is called in tip mode.
	private static int curTipType = Header.TIP_TYPE_NONE; //提示框的提示类型 1: 背光调光的提示, 2:登录的提示, 0:其他情况
	// A partial wake lock acquired in onEnabled and held until onDisabled releases it.
	private static PowerManager.WakeLock wakeLock = null;

	// Buttons of the single-switch panel. initBrightBtn binds them to SWITCH_ON, SWITCH_OFF and
	// SWITCH_CANCEL, each with buttonId -1.
	private static final int SWITCH_TURN_ON_ID = EUExUtil.getResIdID("switch_down_turn_on");
	private static final int SWITCH_TURN_OFF_ID = EUExUtil.getResIdID("switch_down_turn_off");
	private static final int SWITCH_CANCEL_ID = EUExUtil.getResIdID("switch_up_ret1");
	// Checked after brightDoubleClick everywhere, so a widget shows the switch panel only when it
	// has no brightness entry.
	private static HashMap<Integer, WidgetBtn> switchDoubleClick = new HashMap<Integer, WidgetBtn>(); //双击进入单键开关模式

	// One shared instance serves all widgets. setContextAndAppID retargets it before each post,
	// and a second tap cancels it with removeCallbacks.
	@SuppressLint("HandlerLeak")
    /**
     * 在主线程运行模拟点击事件
     */
	private static MyRunnable run = new MyRunnable();
	// One shared instance. setContextAndAppID retargets it before each post, and removeCallbacks
	// cancels any earlier timeout for whichever widget it pointed at.
	private static CancelBrightRunable cancelBrightRunable = new CancelBrightRunable(); //取消亮度调节模式runnable
	// Checked inside each posted frame, so frames already queued on the handler do nothing after
	// stopLoadingTimer.
	static boolean isStartTimer = false;
	private static Timer timer = null;
	private static TimerTask timerTask = null;
	// Grows by one per frame, and the frame shown is loadingIndex modulo 8. For example, the
	// eleventh frame uses index 10 % 8 = 2.
	static int loadingIndex = 0; //加载动画当前帧

	public MyAppWidgetProvider2() {
		super();
	}
	


	/**
	 * Refresh all widgets when the system requests an update.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "@@@@@@MyAppWidgetProvider2 onUpdate @@@@@@");
		// Registers BT_IDS8 as the active button set before any lookup uses it; the click and
		// brightness paths set it again.
		ConfigTool.getInstance().setBtnArray(context, ConfigTool.BT_IDS8); //记录 8个按钮的 ID
		
		//refresh intent and idsSet
		for(int appID: appWidgetIds) {
			// IDs are only added here, so the set keeps IDs from earlier updates until onDeleted
			// or a reload clears them.
			idsSet.add(new Integer(appID));
		}
		// Dropping cached views, queued jobs, brightness panels and home pickers makes the rebuild
		// below start every widget from the normal button view.
		allWidgets.clear();
		jobList.clear();
		brightDoubleClick.clear();
		switchHomeClick.clear();
		// Rebuilds every ID in idsSet, not only the IDs in appWidgetIds.
		updateAllAppWidgets(true, context, AppWidgetManager.getInstance(context), idsSet);
		
		prtSet(true);
	}
	
	// Resize events are only logged; layouts are not rebuilt for new sizes.
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
		Log.d(TAG, "onAppWidgetOptionsChanged");
	}
	
	/**
	 * Event calling when widgets are removed.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// For each deleted ID, clears its entry in the ID set, its cached view, its job queue and
		// its brightness panel.
		for(int appID: appWidgetIds) {
			idsSet.remove(new Integer(appID));
            addOrRemoveRemoteViewInHash(false, appID, null);
			jobList.remove(new Integer(appID));
			brightDoubleClick.remove(new Integer(appID));
		}
		prtSet(false);
		Log.d(TAG, "onDeleted(): appWidgetIds.length=" + appWidgetIds.length);
	}
	
	/**
	 * Event calling when the first widget is created.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d(TAG, "onEnabled");
		// Runs when the first instance of this widget is placed. requirePowerLock does nothing if
		// this process already holds a lock.
		requirePowerLock(context);
	}
	
	/**
	 * 向系统请求电源锁
	 */
	private void requirePowerLock(Context context) {
		// The null check turns repeated calls into no-ops, and the lock stays held until
		// releasePowerLock.
		if(wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyAppWidgetProvider2");
			wakeLock.acquire();
		}
	}
	
	/**
	 * 释放电源锁
	 */
	private void releasePowerLock() {
		// Exceptions from release are swallowed. wakeLock is set to null only after a held lock
		// has been released.
		try {
			if(wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch(Exception ex) {}
	}
	
	/**
	 * Event calling when last one widget is removed.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d(TAG, "onDisabled");
		// When the last widget is removed, the LAN layer is turned off before the wake lock is
		// released.
		SocketApi.getInstance(context).disableLan();
		releasePowerLock();
	}
	
	// Appends task unless an equal one, by WidgetBtn.equals, is already queued, and returns true
	// only in that case. When appID has no list yet, a new list holding task is stored and false
	// is returned. Callers here do not read the result.
	private boolean addJob(int appID, WidgetBtn task) {
		List<WidgetBtn> taskList = jobList.get(appID);
		if(taskList != null) {
			Iterator<WidgetBtn> it = taskList.iterator();
			boolean isContain = false;
			while(it.hasNext()) {
				WidgetBtn witem = it.next();
				if(witem.equals(task)) {
					isContain = true;
					break;
				}
			}
			
			if(!isContain) {
				taskList.add(task);
				jobList.put(appID, taskList);
				return true;
			} else {
				return false;
			}
		} else {
			List<WidgetBtn> list = new ArrayList<WidgetBtn>();
			list.add(task);
			jobList.put(appID, list);
			return false;
		}
	}
	
	// Removes the first queued entry equal to task. Returns false when the widget has no queue or
	// no match, so a second call for the same button changes nothing.
	private static boolean removeJob(int appID, WidgetBtn task) {
		List<WidgetBtn> taskList = jobList.get(appID);
		if(taskList != null) {
			int index = -1;
			for(int i=0; i<taskList.size(); i++) {
				WidgetBtn btn = taskList.get(i);
				if(task.equals(btn)) {
					index = i;
					break;
				}
			}
			
			if(index != -1) {
				taskList.remove(index);
				jobList.put(appID, taskList);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 单击桥器widget一个按钮回调
	 */
	public void widgetClick(Context context, int appID, WidgetBtn wBtn) {
		// On a first tap, wBtn is queued and MyRunnable is posted for 200 ms. A second tap on an
		// equal button inside that window cancels the runnable and opens a panel instead. A tap on
		// a different button cancels the wait, queues that button as well and starts the queue at
		// once. For example, taps on A then B within 200 ms queue [A, B], run A now and run B
		// after A's result arrives.
		log(" ~~~ widgetClick time:" + System.currentTimeMillis());
		if(lastClickWidgetBtn == null) {
			// A new first tap removes any brightness entry still set for this widget; the next
			// rebuild then shows the buttons.
			if(brightDoubleClick.get(appID) != null) {
				brightDoubleClick.remove(new Integer(appID)); //清除上一次双击，进入亮度调节的标记，重新设置标记
			}
			lastClickWidgetBtn = wBtn;
			// Queued before the delay, so a tap on another button inside the window finds it at
			// the head of the list.
			addJob(appID, lastClickWidgetBtn); //在开始延时操作之前添加任务
			// The shared runnable now targets this widget; a tap on another widget within 200 ms
			// retargets or cancels it.
			run.setContextAndAppID(context, appID);
			mHandler.postDelayed(run, 200); //如果200毫秒内没有双击就执行模拟点击
		} else {
			mHandler.removeCallbacks(run); //删除等待中的单击任务
			if(lastClickWidgetBtn.equals(wBtn)) {
				lastClickWidgetBtn = null; //双击
				// The queued copy is dropped because a double tap opens a panel instead of sending
				// the tap command.
				if(wBtn.getBtnType() == 2) { //设备单开关
					removeJob(appID, wBtn); //单击是 button, 双击是 switch
					
					// Type 2 buttons with brightness support open the brightness panel; other type
					// 2 buttons open the single-switch panel.
					if(wBtn.isSupportBrightCtrl()) {
						brightDoubleClick.put(appID, wBtn);
						updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
					} else {
						switchDoubleClick.put(appID, wBtn); //进入单开关模式
						updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
					}
					
					// Arms the 3000 ms auto exit. Removing the runnable first keeps only one
					// timeout pending.
					cancelBrightRunable.setContextAndAppID(context, appID); //设置退出背光控制 runnable
					mHandler.removeCallbacks(cancelBrightRunable);
					mHandler.postDelayed(cancelBrightRunable, CANCEL_BRIGHT_DELAY);
				} else if(wBtn.getBtnType() == WidgetBtn.BTN_TYPE_SCENE) { //场景按钮，双击相当于单击
					// Scene buttons run the tap command already queued by the first tap instead of
					// opening a panel.
					doJob(context, appID);
				} else {
					// Other button types open the brightness panel when their brightness command
					// list is non-empty, and the single-switch panel otherwise.
					if(wBtn.getBrightCmdList() != null && wBtn.getBrightCmdList().length() > 0) {
						removeJob(appID, wBtn);
						brightDoubleClick.put(appID, wBtn); //进入亮度调节模式
						updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
						cancelBrightRunable.setContextAndAppID(context, appID); //setContext
						mHandler.removeCallbacks(cancelBrightRunable);
						mHandler.postDelayed(cancelBrightRunable, CANCEL_BRIGHT_DELAY);
					} else {
						removeJob(appID, wBtn); //单击第一次已经把 wBtn 添加进 list 中，双击因为要进入 toggle,所以移除
						switchDoubleClick.put(appID, wBtn); //进入单开关模式
						updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
						cancelBrightRunable.setContextAndAppID(context, appID); //setContext
						mHandler.removeCallbacks(cancelBrightRunable);
						mHandler.postDelayed(cancelBrightRunable, CANCEL_BRIGHT_DELAY);
					}
				}
			} else {
				// Tap on a different button. The first button's delayed run was cancelled above,
				// so doJob starts the queue head, the first button, right away.
				lastClickWidgetBtn = null;
				addJob(appID, wBtn);
				doJob(context, appID);
			}
		}
	}

	// Starts only the head of appID's queue and leaves it in the list. TaskCallback.onExecResult
	// removes it and calls doJob again, so commands run one after another. Returns false for an
	// empty or missing queue, which tells the callback that all work is done.
	private static boolean doJob(Context context, int appID) {
		List<WidgetBtn> taskList = jobList.get(appID);
		boolean isDoJob = false;
		if(taskList != null && taskList.size() > 0) {
			// Recreates the shared callback if it has been cleared.
			if(callback == null) {
				callback = new TaskCallback();
			}
			log(" ~~~ doJob execTask time:" + System.currentTimeMillis());
			WidgetBtn btn = taskList.get(0);
			// setReverseCmd is called on the button right before each queued run.
			btn.setReverseCmd();
			btn.execTask(context, appID, mHandler, callback, false);
			
			isDoJob = true;
		} else { //没有 job 就由回调停止动画执行
			isDoJob = false;
		}
		return isDoJob;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
        // Read before any filtering. It falls back to APPID_NONE when the extra is absent, as it
        // is on system broadcasts.
        int appID = intent.getIntExtra(KEY_APP_ID, APPID_NONE);
		String pkgName = intent.getStringExtra("pkgName");
		// Intents built by getPendingIntent, refreshMainUI and CancelBrightRunable carry pkgName
		// and must match this package. Intents without pkgName are accepted only for the five
		// system actions below. The busy overlay's intent has an empty action and no pkgName, so
		// taps on it stop here.
		if(pkgName != null) {
			if(!context.getPackageName().equals(pkgName)) {
				Log.i(TAG, "@@@@ not the same app cur pkgName:" + context.getPackageName() 
						+ " event from pkgName:" + pkgName + " action1:" + action);
				return; //不是该应用的包名，过滤掉
			}
		} else { //检测启动的 Service 是否为 appwidget 专属
			if(action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
					action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED) ||
					action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) ||
					action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED) ||
					action.equals("android.intent.action.PACKAGE_REPLACED")) {
				//由系统触发的请求，继续处理
			} else {
				return;
			}
		}
		
		Log.d(TAG, "@@@@@OnReceive@@@@ Action: " + action + " appID:" 
				+ appID + " pkgName:" + pkgName);
		ConfigTool configTool = ConfigTool.getInstance();
		// The showDefault extra closes every home picker before the rebuild.
		if(ACTION_UPDATE_ALL.contains(action)) { //刷新所有 widget
			boolean isShowDefaultHome = intent.getBooleanExtra("showDefault", false);
			if(isShowDefaultHome) {
				switchHomeClick.clear();
			}
			updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
		} else if(intent.getAction().contains(WIDGET_CLICK_ACTION)) { //捕获所有8个按钮的点击事件
			// Makes sure a cached view exists, rebuilding all widgets if not, before the tap is
			// handled.
			autoReloadRemoteView(context, appID); //在 appID 为-1的时候，直接刷新所有的 widget
			int btnID = intent.getIntExtra("buttonId", 0);
			
			HomeMgr homeMgr = HomeMgr.getInstance();
			// Index 0 is the user ID and index 1 the home ID. If either is empty, no button is
			// looked up and the tap is ignored.
			List<String> list = homeMgr.getCurrentUserHome(context);
			WidgetBtn wBtn = null; 
			if(!list.get(0).equals("") && !list.get(1).equals("")) {
				wBtn = configTool.getBtnConfig(context, list.get(0), list.get(1), btnID);
				homeMgr.loadHomeByUseIDHomeID(context, list.get(0), list.get(1));//Widget调用时更新 appCfg
			}
			
			// Needs both a configured button and a real widget ID, so APPID_NONE taps are dropped
			// after the reload above.
			if(wBtn != null && appID != APPID_NONE) {
				configTool.setBtnArray(context, ConfigTool.BT_IDS8);
				widgetClick(context, appID, wBtn);
			}
		} else if(intent.getAction().contains(BRIGHT_CLICK_ACTION)) { //背光亮度调节按钮
			// The highlight is changed on the cached view and reaches the screen the next time
			// that view is pushed, for example by showBusy.
			RemoteViews v = autoReloadRemoteView(context, appID);
			int id = intent.getIntExtra("buttonId", 0);
			if(v != null) {
				for(int i=0; i<brightBtnsBg.length; i++) { //这里使用 visibility
					v.setViewVisibility(brightBtnsBg[i], View.GONE); //删除所有
				}
				// id is the buttonId set by initBrightBtn, 0 to 5, which matches the six entries
				// of brightBtnsBg. A missing extra defaults to 0.
				v.setViewVisibility(brightBtnsBg[id], View.VISIBLE); //被点击的显示，下次点击时再删除
			}
			
			WidgetBtn btn = brightDoubleClick.get(appID); //调光模式时，wBtn 的按钮类型是 button
			// Acts only while the widget is in brightness mode; the length check keeps id inside
			// the six levels.
			if(btn != null && briValues.length > id) {
                if(callback == null) {
                    callback = new TaskCallback();
                }
                // Cancels the pending auto exit so the panel stays open while the level command
                // runs; TaskCallback arms it again after the last result.
                mHandler.removeCallbacks(cancelBrightRunable); //去掉旧的 runnable
                configTool.setBtnArray(context, ConfigTool.BT_IDS8);
                btn.execTask(context, appID, mHandler, id, callback, false);
			}
		} else if(intent.getAction().contains(BRIGHT_RET_ACTION)) { //背光调节界面的取消图标
			autoReloadRemoteView(context, appID);
			// Back from the brightness panel: the mode is dropped and all widgets are rebuilt to
			// show the buttons.
			brightDoubleClick.remove(new Integer(appID));
			updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
		} else if(intent.getAction().contains(BTN_CONFIG_ACTION)) { //点击设置按钮
			autoReloadRemoteView(context, appID);
			HomeMgr homeMgr = HomeMgr.getInstance();
			List<String> list = homeMgr.getCurrentUserHome(context);
			// Stores a "config" action for the current user and home through ConfigTool. With no
			// user or no home the app is still opened, just without that action.
			if(!list.get(0).equals("") && !list.get(1).equals("")) {
				configTool.setAction(context, list.get(0), "", list.get(1), -1, "config", ConfigTool.BT_IDS8);
			}
			openMainActivity(context); //打开首页
		} else if(action.contains(HOME_SWITCH_ACTION)) { //切换桥器
			autoReloadRemoteView(context, appID);
			// initHomeName sends -1 for the title icon, so taps on it always enter the branch
			// below. Other buttonId values go straight to refreshMainUI.
			int btnID = intent.getIntExtra("buttonId", APPID_NONE);
			if(btnID == APPID_NONE) {
				HomeMgr homeMgr = HomeMgr.getInstance();
				List<String> list = homeMgr.getCurrentUserHome(context); // [0]:userID,[1]:HomeID
				List<HomeInfo> homeList = new ArrayList<HomeInfo>();
				if(!list.get(0).equals("")) {
					homeList = homeMgr.loadUserHomes(context, list.get(0));
				}
				// With more homes than the eight slots, no picker is shown. The app is opened, a
				// "switchHome" action with the current home's user name is stored, and the method
				// returns before super.onReceive.
				if(homeList.size() > btnIDs.length) {
					openMainActivity(context);
					HomeInfo home = homeMgr.loadHomeByUseIDHomeID(context, list.get(0), list.get(1));  //传给app当前选中的桥器信息跳转到目录页
					if(home != null) {
						configTool.setAction(context, list.get(0), home.getUserName(),
								list.get(1), btnID, "switchHome", ConfigTool.BT_IDS8);
                    } else {
                    	configTool.setAction(context, list.get(0), "",
                        		list.get(1), btnID, "switchHome", ConfigTool.BT_IDS8);
					}
					return;
				} else {
					// Toggles the picker for this widget. A missing entry counts as closed, so the
					// first tap opens it.
					if(switchHomeClick.get(appID) != null && switchHomeClick.get(appID)) {
						switchHomeClick.put(appID, false);
					} else {
						switchHomeClick.put(appID, true);
					}
				}
			}

			// The redraw happens in a later onReceive, triggered by the broadcast that
			// refreshMainUI sends.
			refreshMainUI(context, appID, action);
        } else if(action.contains(HOME_SURE_ACTION)) { //提示框按钮：1 为调光提示，2 为登录提示
			autoReloadRemoteView(context, appID);
        	int btnID = intent.getIntExtra("buttonId", 0);
        	// buttonId here is the curTipType that showBusy stored on the tip button. Closing the
        	// brightness tip calls haveUseWidget and shows the normal view.
        	if(btnID == Header.TIP_TYPE_USAGE_BRIGHT) { //关闭调光提示
        		configTool.haveUseWidget(context);
        		curTipType = Header.TIP_TYPE_NONE;
        		showBusy(context, appID, false, false, "", null);
			} else if(btnID == Header.TIP_TYPE_SESSION_EXPIRED) { //打开应用登录
				String homeID = intent.getStringExtra("homeID");
				String userID = intent.getStringExtra("userID");
				HomeInfo info = HomeMgr.getInstance().loadHomeByUseIDHomeID(context, userID, homeID);
				configTool.setAction(context, userID, (info==null? "" : info.getUserName()), homeID, APPID_NONE, "authRequest", ConfigTool.BT_IDS8);
				openMainActivity(context);
			}
		} else if(action.equals(HOME_SET_CURRENT_HOME)) { //选择桥器
			autoReloadRemoteView(context, appID);
			// Choosing a home closes the picker, makes that home current and rebuilds.
			// refreshMainUI accepts this action even when there is no cached view.
			switchHomeClick.put(appID, false);
			String homeID = intent.getStringExtra("homeID");
			String userID = intent.getStringExtra("userID");
			HomeMgr.getInstance().setCurrentUserHome(context, userID, homeID);
			refreshMainUI(context, appID, action);
        } else if(intent.getAction().contains(HOME_SWITCH_CANCEL_ACTION)) { //取消切换桥器
        	autoReloadRemoteView(context, appID);
			// Closes the picker without changing the current home.
			switchHomeClick.put(appID, false);
        	refreshMainUI(context, appID, action);
        } else if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            log(" @@@@ myappwidget receive android.appwidget.action.APPWIDGET_UPDATE @@@");
            // System update broadcasts carry no "appID" extra, so appID is APPID_NONE and
            // autoReloadRemoteView rebuilds every widget. super.onReceive then routes the same
            // intent to onUpdate.
            autoReloadRemoteView(context, appID);
        } else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
			log("@@@ android.appwidget.action.APPWIDGET_ENABLED");
			// Below Android 8 ActiveService is started. On those versions getPendingIntent targets
			// the widget's taps at that service.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				context.startService(new Intent(context, ActiveService.class));//监听系统服务命令
			}
        } else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			log("equals(android.appwidget.action.APPWIDGET_DISABLED)");
            // ConfigTool.isTimeToKeepAlive is called with true, then on versions below Android 8
            // ActiveService is stopped.
            configTool.isTimeToKeepAlive(context, true);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Intent intent1 = new Intent();
				intent1.setClass(context, ActiveService.class);
				context.stopService(intent1);
			}
		} else if(action.equals("android.intent.action.PACKAGE_REPLACED")) {
			log("android.intent.action.PACKAGE_REPLACED");
		} else if(action.equals(SWITCH_ON_ACTION)) {
			autoReloadRemoteView(context, appID);
			// Acts only while this widget's single-switch panel is open. Scene buttons are enabled
			// and other buttons get their turn-on command, then the same execTask path runs it.
			WidgetBtn wBtn = switchDoubleClick.get(appID);
			if(wBtn != null) {
				if(callback == null)  callback = new TaskCallback();
				// Stops the 3000 ms auto exit while the command runs; TaskCallback arms it again
				// after the result.
				mHandler.removeCallbacks(cancelBrightRunable); //去掉保持开关自动取消
		    	
				if(wBtn.getBtnType() == WidgetBtn.BTN_TYPE_SCENE) {
					//场景 apply & active
					wBtn.enableScene();
				} else {
					wBtn.setTurnOnCmd();
				}
				wBtn.execTask(context, appID, mHandler, callback, false);
			}
		} else if(action.equals(SWITCH_OFF_ACTION)) {
			autoReloadRemoteView(context, appID);
			// Mirror of the switch-on branch: scene buttons are disabled and other buttons get
			// their turn-off command.
			WidgetBtn wBtn = switchDoubleClick.get(appID);
			if(wBtn != null) {
				if(callback == null)  callback = new TaskCallback();
				mHandler.removeCallbacks(cancelBrightRunable); //去掉保持开关自动取消
				
				if(wBtn.getBtnType() == WidgetBtn.BTN_TYPE_SCENE) {
					//场景按钮,disable scene
					wBtn.disableScene();
				} else {
					wBtn.setTurnOffCmd();
				}
				wBtn.execTask(context, appID, mHandler, callback, false);
			}
		} else if(action.equals(SWITCH_CANCEL_ACTION)) { //用户点击取消按钮
			autoReloadRemoteView(context, appID);
			// Leaves both panel modes before the rebuild: this widget's switch entry is removed
			// and every widget's brightness entry is cleared.
			switchDoubleClick.remove(new Integer(appID));
			brightDoubleClick.clear(); //清除掉所有点击亮度
			updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
		}
		// Reached in every path except the early returns, so AppWidgetProvider still dispatches
		// system actions to onUpdate, onDeleted, onEnabled and onDisabled.
		super.onReceive(context, intent);
	}
	
	
	// Returns the cached view for appID. When there is none, or appID is APPID_NONE, idsSet is
	// reloaded from AppWidgetManager and every widget is rebuilt and cached. It then returns the
	// fresh entry, which is null for an ID not placed on screen.
	private RemoteViews autoReloadRemoteView(Context context, int appID) {
		RemoteViews v = allWidgets.get(new Integer(appID));
		if(v == null || appID == APPID_NONE) {
			ComponentName componentName = new ComponentName(context,
					MyAppWidgetProvider2.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);	
			int[] ids = appWidgetManager.getAppWidgetIds(componentName);
			idsSet.clear();
			for (int i = 0; i < ids.length; i++) {
				idsSet.add(ids[i]);
			}
			updateAllAppWidgets(true, context, AppWidgetManager.getInstance(context), idsSet);
			return allWidgets.get(new Integer(appID));
		} else {
			return v;
		}
	}
	
	// Restarts the spinner for one widget. The previous timer is cancelled first, frames begin at
	// index 0, and nothing starts when the widget has no cached view. The Timer thread only posts
	// each frame to the main handler, where the captured RemoteViews is edited and pushed whole.
	private static void startLoadingTimer(Context context, int appID) {
		stopLoadingTimer();
		final RemoteViews views;
		final int aID = appID;
		RemoteViews vs = allWidgets.get(new Integer(appID));
		final AppWidgetManager instance = AppWidgetManager.getInstance(context);
		loadingIndex = 0; //避免从 上次加载的地方 开始播放加载。
		if(vs != null) {
			views = vs;
			isStartTimer = true; //开启循环播放
			if(timer == null) {
				timer = new Timer();
			}
			if(timerTask == null) {
				// A fresh TimerTask is built each time because stopLoadingTimer nulls both fields,
				// and a cancelled Timer or TimerTask cannot be scheduled again.
				timerTask = new TimerTask() {
					@Override
					public void run() {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Frames posted before stopLoadingTimer see false here and skip.
								if(isStartTimer) {
									views.setViewVisibility(EUExUtil.getResIdID("busy_transparent_id"), View.GONE);
									views.setViewVisibility(EUExUtil.getResIdID("busy_tip_Linear_id"), View.VISIBLE);
									views.setViewVisibility(EUExUtil.getResIdID("busy_Linear_id"), View.VISIBLE);

									if(curTheme == ThemeColor.THEME_COLOR_BLACK) {
										// The black theme uses white frames. The modulo wraps the
										// growing index onto the eight icons.
										views.setImageViewResource(EUExUtil.getResIdID("busy_img"), whiteLoadIcons[loadingIndex++ % whiteLoadIcons.length]);
									} else {
										views.setImageViewResource(EUExUtil.getResIdID("busy_img"), blackLoadIcons[loadingIndex++ % blackLoadIcons.length]);
									}
									instance.updateAppWidget(aID, views);
								}
							}
						});
					}
				};
			}
			// The first frame comes after 200 ms, then one every REFRESH_TIME ms until
			// stopLoadingTimer.
			timer.schedule(timerTask, 200, REFRESH_TIME); //第二个参数表示延迟200毫秒后执行第一次， 第三个参数表示间隔执行的周期
		}
	}
	
	// Cancels the Timer thread and its task and clears the running flag. When nothing is running
	// it only resets the flag.
	private static void stopLoadingTimer() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		} 
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		isStartTimer = false;
	}
	/**
	 * 如果 rv 为 null 会使用全局的 allWidgets 哈希表中对应的 RemoteViews。
	 * @param busy 设置为 true 时菊花动画 & 透明色块显示，设置为 false 时隐藏
	 * @param tip 显示提示文字, busy must be false
	 * @param rv 传入 null 时负责更新 AppWidget
	 */
	private static void showBusy(Context context, int appID, boolean busy, 
			boolean tip, String tipTxt, RemoteViews rv) {
		// The three states exclude each other. busy shows the transparent blocker and starts the
		// spinner. tip hides all three panels and shows tipTxt with a button that carries
		// curTipType. Otherwise the spinner stops and one panel is shown: brightness before single
		// switch before the eight buttons. With rv null, the cached view is used, then pushed and
		// stored again; a given rv is left for the caller to push.
		RemoteViews v = null;
		if(rv != null) {
			v = rv;
		} else {
			v = allWidgets.get(new Integer(appID)); //share the same remote view
		}
		// Without a view nothing is changed or pushed.
		if(v == null) {
			log("@@@error!!! view==null appID:" + appID);
			return;
		}
		
		if(busy) {
			log("showBusy setViewVisibility VISIBLE");
			Intent intent = new Intent(context, MyAppWidgetProvider2.class);
			intent.setAction("");
			// This intent has an empty action, which onReceive drops, so taps on the overlay do
			// nothing while a command runs.
			v.setOnClickPendingIntent(EUExUtil.getResIdID("busy_tip_Linear_id"), PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			v.setViewVisibility(EUExUtil.getResIdID("busy_transparent_id"), View.VISIBLE); //要不要增加屏蔽功能 ???
			v.setViewVisibility(EUExUtil.getResIdID("tip_Linear_id"), View.GONE);
			v.setViewVisibility(EUExUtil.getResIdID("busy_tip_Linear_id"), View.GONE);
			startLoadingTimer(context, appID);
		} else if(tip) {
			stopLoadingTimer();
			v.setViewVisibility(EUExUtil.getResIdID("switch_linear_1"), View.GONE);
			v.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
			v.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.GONE);
			v.setTextViewText(EUExUtil.getResIdID("tip_btn"), tipTxt);
			v.setViewVisibility(EUExUtil.getResIdID("busy_transparent_id"), View.GONE);
			v.setViewVisibility(EUExUtil.getResIdID("busy_tip_Linear_id"), View.VISIBLE);
			v.setViewVisibility(EUExUtil.getResIdID("busy_Linear_id"), View.GONE);
			v.setViewVisibility(EUExUtil.getResIdID("tip_Linear_id"), View.VISIBLE);
			
			HomeMgr homeMgr = HomeMgr.getInstance();
			List<String> homes = homeMgr.getCurrentUserHome(context);
			// curTipType becomes the tip button's buttonId, and the HOME_SURE_ACTION handler
			// dispatches on it. The current user and home travel as extras for the login path.
			v.setOnClickPendingIntent(EUExUtil.getResIdID("tip_btn"), getPendingIntent(context, curTipType, HOME_SURE_ACTION, appID, homes.get(0), homes.get(1)));
			
			Intent intent = new Intent(context, MyAppWidgetProvider2.class);
			intent.setAction("");
			v.setOnClickPendingIntent(EUExUtil.getResIdID("busy_tip_Linear_id"), PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			stopLoadingTimer();
			WidgetBtn btn = brightDoubleClick.get(appID);
			WidgetBtn switchBtn = switchDoubleClick.get(appID);

			if(btn != null) {
				v.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.VISIBLE);
				v.setViewVisibility(EUExUtil.getResIdID("switch_linear_1"), View.GONE);
				v.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.GONE);
			} else if(switchBtn != null) {
				//单切换模式，显示中间的切换图标
				if(!switchBtn.getBtnIcon().equals("")) {
					v.setViewVisibility(EUExUtil.getResIdID("switch_up_logo"), View.VISIBLE);
				} else {
					v.setViewVisibility(EUExUtil.getResIdID("switch_up_logo"), View.GONE);
				}

				v.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
				v.setViewVisibility(EUExUtil.getResIdID("switch_linear_1"), View.VISIBLE);
				v.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.GONE);
			} else {
				v.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
				v.setViewVisibility(EUExUtil.getResIdID("switch_linear_1"), View.GONE);
				v.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.VISIBLE); //显示8个图标
			}
			v.setViewVisibility(EUExUtil.getResIdID("busy_transparent_id"), View.GONE);
			v.setViewVisibility(EUExUtil.getResIdID("busy_tip_Linear_id"), View.GONE);
		}
		if(rv == null) {//传入的 rv 由调用者负责更新
			AppWidgetManager.getInstance(context).updateAppWidget(appID, v);
            addOrRemoveRemoteViewInHash(true, appID, v);
		}
	}
	
	// Does not redraw directly. It closes any brightness panel, drops a pending tap and sends
	// ACTION_UPDATE_ALL with pkgName to this receiver, so the filter in onReceive lets it through.
	// Nothing is sent when there is no cached view, except for HOME_SET_CURRENT_HOME.
	private void refreshMainUI(Context context, int appID, String action) {
		if(action.equals(HOME_SET_CURRENT_HOME) 
				|| allWidgets.get(new Integer(appID)) != null) { //if widget use setCurrentHomeID, rv == null
			brightDoubleClick.remove(new Integer(appID));
			lastClickWidgetBtn = null; //reset 取消等待双击
			
			Intent intent = new Intent(context, MyAppWidgetProvider2.class);
			intent.setAction(ACTION_UPDATE_ALL);
			intent.putExtra("pkgName", context.getPackageName());
			intent.setComponent(new ComponentName(context, MyAppWidgetProvider2.class));
			context.sendBroadcast(intent); //发送广播自己更新自己,触发 onReceive，然后在函数里更新
		} else {
			log("@@@error!!! refreshWidgetUI view==null appID:" + appID);
		}
	}
	
	// Builds a fresh RemoteViews for each widget ID, then pushes and caches it. An empty ids set
	// is first refilled from AppWidgetManager, and when any ID exists StateMonitor receives
	// widget_available_action. isCreate appears only in the log.
	private void updateAllAppWidgets(boolean isCreate, Context context, AppWidgetManager appWidgetManager, Set<Integer> ids) {
		Log.d(TAG, "updateAllAppWidgets(): size="+ ids.size() + " isCreate:" + isCreate);
		prtSet(true);
		//ids 为空时从 AppWidgetManager 重新获取
		if(ids.size() == 0) {
			ComponentName componentName = new ComponentName(context,
					MyAppWidgetProvider2.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);	
			int[] appWids = manager.getAppWidgetIds(componentName);
			idsSet.clear();
			for (int i = 0; i < appWids.length; i++) {
				idsSet.add(new Integer(appWids[i]));
				ids = idsSet;
			}
		}
		
		if(ids.size() > 0) {
			Intent widgetAvailableIntent = new Intent();
			widgetAvailableIntent.setAction("widget_available_action");
			widgetAvailableIntent.setComponent(
					new ComponentName(context, StateMonitor.class));
			context.sendBroadcast(widgetAvailableIntent);
		}
		Iterator<Integer> it = ids.iterator();
		while(it.hasNext()) {
			int appID = it.next();

            // Step order matters: initTipBtn runs after initBrightBtn, and its showBusy call sets
            // the final visibility of the three panels, so a tip hides whatever panel the earlier
            // steps chose.
            RemoteViews remoteViews = initWidgetStyle(context); //初始化亮色主题和暗色主题
            /**
             * 初始化底部 8 个按钮
             */
			boolean hasBrightCmd = initWidgetBtn(context, appID, remoteViews);
            /**
             * 设置亮度调节操作
             */
            initBrightBtn(context, appID, remoteViews);
            /**
             * 初始化设置按钮
             */
            initConfigBtn(context, appID, remoteViews);
            /**
             * 初始化切换桥器相关控件
             */
            initSwitchHomeBtn(context, appID, remoteViews);
            /**
             * 校验登录信息，权限问题
             */
            initTipBtn(context, appID, remoteViews, hasBrightCmd);
            initHomeName(context, appID, remoteViews);

			log ("appWidgetManager.updateAppWidget appID:" + appID);
			// Each widget gets its own RemoteViews, so later edits made through allWidgets affect
			// only that widget.
			appWidgetManager.updateAppWidget(appID, remoteViews);
            addOrRemoveRemoteViewInHash(true, appID, remoteViews);
		}
		// Runs once, after every widget has been pushed.
		setDefaultTextSize(context);
	}

	// Replaces the configuration of the context's Resources with Configuration defaults, such as a
	// font scale of 1.0, for lookups made afterward through those Resources.
	public void setDefaultTextSize(Context contexts){
        Resources res = contexts.getResources();
        Configuration cfg = new Configuration() ;
        cfg.setToDefaults() ;
        res.updateConfiguration(cfg,res.getDisplayMetrics());
    }

	// Every write to allWidgets goes through here. With isAdd false the entry is removed and
	// remoteViews is ignored.
	private static void addOrRemoveRemoteViewInHash(boolean isAdd, int appID, RemoteViews remoteViews) {
		if(isAdd) {
			allWidgets.put(new Integer(appID), remoteViews);
		} else {
			allWidgets.remove(new Integer(appID));
		}
	}

    // Reads the stored theme for the current user and home, and updates the static addTip from the
    // user's widget config when both IDs exist. It then inflates the black or white layout. The
    // curTheme set here is what later steps of the same rebuild compare against.
    private RemoteViews initWidgetStyle(Context context) {
        RemoteViews v;
        ConfigTool configTool = ConfigTool.getInstance();
        HomeMgr homeMgr = HomeMgr.getInstance();
        List<String> list = homeMgr.getCurrentUserHome(context);
        curTheme = configTool.getThemeStyle(context, list.get(0), list.get(1)); //获取当前存储的背影色
        //设置加号提示文字
        if(!list.get(0).equals("") && !list.get(1).equals("")) {
            WidgetConfig widgetCfg = configTool.getWidgetCfg(context, list.get(0));
            if(widgetCfg != null) {
                addTip = widgetCfg.getAddTip();
            }
        }

        if(curTheme == ThemeColor.THEME_COLOR_BLACK) {
            v = new RemoteViews(context.getPackageName(), EUExUtil.getResLayoutID("plugin_uexskywidget_widget_layout_black2"));
        } else {
            v = new RemoteViews(context.getPackageName(), EUExUtil.getResLayoutID("plugin_uexskywidget_widget_layout_white2"));
        }
        return v;
    }

    /**
     * @return 返回是否 有背光调节的按钮
     *
     */
    private boolean initWidgetBtn(Context context, int appID, RemoteViews remoteViews) {
        // Fills the eight slots in one of two ways. In picker mode, slot i shows home i,
        // highlights the current home and selects that home on tap, and empty slots close the
        // picker. Otherwise each slot sends WIDGET_CLICK_ACTION with ConfigTool.BT_IDS8[i] as
        // buttonId and shows the configured name and icon, and slots without a button config are
        // hidden.
        HomeMgr homeMgr = HomeMgr.getInstance();
        List<String> list = homeMgr.getCurrentUserHome(context);
        List<HomeInfo> homeList = new ArrayList<HomeInfo>();
        if (!list.get(0).equals("")) {
            homeList = homeMgr.loadUserHomes(context, list.get(0));
        }

		boolean hasBrightCmd = false;
		WidgetBtn btn;
        for (int i = 0; i < btnIDs.length; i++) {
            // onReceive turns the picker on only when the user has at most eight homes, so each
            // home gets a slot.
            if (switchHomeClick.get(appID) != null && switchHomeClick.get(appID)) { //进入切换桥器状态
                if (i < homeList.size()) {
                    remoteViews.setViewVisibility(widgetImgLinear[i], View.VISIBLE);
                    remoteViews
							.setOnClickPendingIntent(
									btnIDs[i],
									getPendingIntent(
											context,
											ConfigTool.BT_IDS8[i],
											HOME_SET_CURRENT_HOME,
											appID,
											homeList.get(i).getUserID(),
											homeList.get(i).getHomeID()));
                    remoteViews.setViewVisibility(widgetTv[i], View.VISIBLE);
                    remoteViews.setTextViewText(widgetTv[i], homeList.get(i).getHomeName());
                    // Compared with the current home ID, which is index 1 of getCurrentUserHome.
                    if (homeList.get(i).getHomeID().equals(list.get(1))) {
                        remoteViews.setTextColor(widgetTv[i], Color.parseColor(selectHomeTxtColor)); //改变文字颜色
                        remoteViews.setImageViewResource(widgetImg[i], EUExUtil.getResDrawableID("plugin_uexskywidget_home_select")); //改变背景颜色
                    } else {
                        if(curTheme == ThemeColor.THEME_COLOR_BLACK) {
                            remoteViews.setImageViewResource(widgetImg[i], EUExUtil.getResDrawableID("plugin_uexskywidget_home")); //改变背景图标
                        } else {
                            remoteViews.setImageViewResource(widgetImg[i], EUExUtil.getResDrawableID("plugin_uexskywidget_home")); //改变背景图标
                        }
                    }
                } else {
					remoteViews
							.setOnClickPendingIntent(
									btnIDs[i],
									getPendingIntent(
											context,
											ConfigTool.BT_IDS8[i],
											HOME_SWITCH_CANCEL_ACTION,
											appID, "", ""));
                    // Unused slots in the picker lose their image and label, and a tap on them
                    // closes the picker.
                    remoteViews.setImageViewResource(widgetImg[i], -1); //取消掉图标
                    remoteViews.setTextViewText(widgetTv[i], "");
                }

            } else {
				remoteViews
						.setOnClickPendingIntent(
								btnIDs[i],
								getPendingIntent(context, ConfigTool.BT_IDS8[i],
										WIDGET_CLICK_ACTION, appID, null, null));
                ConfigTool configTool = ConfigTool.getInstance();
                btn = null;
                if (!list.get(0).equals("") && !list.get(1).equals("")) {
                    btn = configTool.getBtnConfig(context, list.get(0),
                            list.get(1), ConfigTool.BT_IDS8[i]);
                }

                if (btn != null) {
					if (btn.getBrightCmdList() != null
							&& btn.getBrightCmdList().length() > 0) {
						// A single button with brightness commands is enough to make this true,
						// and initTipBtn uses it to decide on the first-use tip.
						hasBrightCmd = true;
					}
                    if(curTheme == ThemeColor.THEME_COLOR_BLACK) {
                        if (btn.getBtnIcon().equals("")) {
                            remoteViews.setViewVisibility(widgetImgLinear[i], View.GONE);
                        } else {
                            remoteViews.setViewVisibility(widgetImgLinear[i], View.VISIBLE);
                            // The drawable is looked up by name as the icon name plus "_white",
                            // the same in both themes.
                            remoteViews.setImageViewResource(widgetImg[i], EUExUtil.getResDrawableID(btn.getBtnIcon() + SUF_WHITE));
                        }
                    } else {
                        if (btn.getBtnIcon().equals("")) {
                            remoteViews.setViewVisibility(widgetImgLinear[i], View.GONE);
                        } else {
                            remoteViews.setViewVisibility(widgetImgLinear[i], View.VISIBLE);
                            remoteViews.setImageViewResource(widgetImg[i], EUExUtil.getResDrawableID(btn.getBtnIcon() + SUF_WHITE));
                        }
                    }
                    remoteViews.setViewVisibility(widgetTv[i], View.VISIBLE);
                    remoteViews.setTextViewText(widgetTv[i], btn.getBtnName());
                } else {
                    remoteViews.setViewVisibility(widgetImgLinear[i], View.GONE);
                    remoteViews.setViewVisibility(widgetTv[i], View.GONE);
                }
                // Labels are white in normal mode for both themes.
                remoteViews.setTextColor(widgetTv[i], Color.WHITE);
            }
        }
		return hasBrightCmd;
    }

    // Chooses this widget's panel. The six-level brightness panel is used when a brightness entry
    // with commands exists; otherwise the single-switch panel when a switch entry has switch
    // commands; otherwise the eight buttons. It also binds the chosen panel's buttons to their
    // actions.
    private void initBrightBtn(Context context, int appID, RemoteViews remoteViews) {
        WidgetBtn btn = brightDoubleClick.get(appID);
        log("appID:" + appID + " haveBrightBtn:" + btn + " markDoubleClick keys:" + brightDoubleClick.keySet().toString());
        if (btn != null) {
            JSONArray array = btn.getBrightCmdList();
            if (array != null && array.length() > 0) {
                remoteViews.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.GONE);
                remoteViews.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.VISIBLE);
                int startIndex = 0; 
				// With startIndex 0, endIndex is 6 and i % (6 - 0) is just i, so level button i
				// sends buttonId 0 to 5.
				int endIndex = briIDs.length - startIndex;
				
				log("@@@@@ startIndex:" + startIndex + " endIndex:" + endIndex);
				for (int i = startIndex; i < endIndex; i++) {
					remoteViews
							.setOnClickPendingIntent(
									briIDs[i],
									getPendingIntent(context, i
											% (endIndex - startIndex),
											BRIGHT_CLICK_ACTION, appID, null,
											null));
				}
                // Highlights start hidden, and onReceive shows the tapped one.
                for(int i=0; i<brightBtnsBg.length; i++) {
                    remoteViews.setViewVisibility(brightBtnsBg[i], View.GONE);
                }
            } else {
                // A brightness entry without commands hides the brightness panel but turns no
                // other panel on here.
                remoteViews.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
            }
        } else {
            // 单开关模式 <单击时为按钮，双击时改为开关>
            WidgetBtn switchBtn = switchDoubleClick.get(appID);
            if(switchBtn != null) {
                JSONArray switchCmdList = switchBtn.getSwitchCmdList();
                // A switch entry without switch commands falls back to the eight buttons.
                if(switchCmdList != null && switchCmdList.length() > 0) {
                    remoteViews.setTextViewText(EUExUtil.getResIdID("switch_up_title"), switchBtn.getBtnName());
                    if(!switchBtn.getBtnIcon().equals("")) { //(默认黑、白)
                        remoteViews.setViewVisibility(EUExUtil.getResIdID("switch_up_logo"), View.VISIBLE);
                        if(curTheme == ThemeColor.THEME_COLOR_BLACK) {
                            remoteViews.setImageViewResource(EUExUtil.getResIdID("switch_up_logo"), EUExUtil.getResDrawableID(switchBtn.getBtnIcon() + SUF_WHITE));
                        } else {
                            remoteViews.setImageViewResource(EUExUtil.getResIdID("switch_up_logo"), EUExUtil.getResDrawableID(switchBtn.getBtnIcon() + SUF_WHITE));
                        }
                    } else {
                        remoteViews.setViewVisibility(EUExUtil.getResIdID("switch_up_logo"), View.GONE);
                    }

                    remoteViews.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.GONE);
                    remoteViews.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
                    remoteViews.setViewVisibility(EUExUtil.getResIdID("switch_linear_1"), View.VISIBLE);
                    // All three use buttonId -1. Their different actions keep the PendingIntents
                    // distinct.
                    remoteViews.setOnClickPendingIntent(SWITCH_TURN_ON_ID,
                            getPendingIntent(context, -1, SWITCH_ON_ACTION, appID, null, null));
                    remoteViews.setOnClickPendingIntent(SWITCH_TURN_OFF_ID,
                            getPendingIntent(context, -1, SWITCH_OFF_ACTION, appID, null, null));
                    remoteViews.setOnClickPendingIntent(SWITCH_CANCEL_ID,
                            getPendingIntent(context, -1, SWITCH_CANCEL_ACTION, appID, null, null));
                } else {
                    //use 8个 button 模式
                    remoteViews.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.VISIBLE);
                    remoteViews.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
                    remoteViews.setViewVisibility(EUExUtil.getResIdID("switch_linear_1"), View.GONE);
                }
            } else {
                //use 8个 button 模式
                remoteViews.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.VISIBLE);
                remoteViews.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
                remoteViews.setViewVisibility(EUExUtil.getResIdID("switch_linear_1"), View.GONE);
            }
        }
    }
    // Leaves the view untouched; initWidgetBtn draws the home picker and initHomeName draws its
    // icon.
    private void initSwitchHomeBtn(Context context, int appID, RemoteViews remoteViews) {

    }

    // Binds the title jump area to BTN_CONFIG_ACTION. The buttonId is the brightness button's ID
    // in brightness mode and -1 otherwise; the handler in onReceive does not read it.
    private void initConfigBtn(Context context, int appID, RemoteViews remoteViews) {
        WidgetBtn btn = brightDoubleClick.get(appID);
        if (btn != null) {
            log("@@@@appID:" + appID + " markDoubleClick keys:" + brightDoubleClick.keySet().toString());
            remoteViews.setOnClickPendingIntent(gotoApp, getPendingIntent(context, btn.getBtnID(), BTN_CONFIG_ACTION, appID, null, null));
        } else {
            remoteViews.setOnClickPendingIntent(gotoApp, getPendingIntent(context, -1, BTN_CONFIG_ACTION, appID, null, null));
        }
    }

    /**
     *
     * 检测提示相关：是否提示 双击按钮进入亮度调节 或 登录
     *
     */
    private void initTipBtn(Context context, int appID, RemoteViews remoteViews, boolean haveBrightCmd) {
        // Checks run in order. A missing user ID or a logged-out user shows the login tip.
        // Otherwise, on first widget use with any brightness button, the double-tap tip is shown,
        // and in every other case the normal view. curTipType is set before each tip call because
        // showBusy writes it into the tip button. Every call passes remoteViews, so
        // updateAllAppWidgets pushes the result.
        HomeMgr homeMgr = HomeMgr.getInstance();
        List<String> list = homeMgr.getCurrentUserHome(context);
        boolean isLogout = homeMgr.isLogout(context, list.get(0)); //未登录时显示 登录界面
        if (list.get(0).equals("")) {
            curTipType = Header.TIP_TYPE_SESSION_EXPIRED;
            showBusy(context, appID, false, true, EUExUtil.getString("uex_sky_widget_login"), remoteViews);
        } else if (isLogout) {
            curTipType = Header.TIP_TYPE_SESSION_EXPIRED;
            showBusy(context, appID, false, true, EUExUtil.getString("uex_sky_widget_login"), remoteViews);
        } else {
            if (haveBrightCmd) {
                ConfigTool configTool = ConfigTool.getInstance();
                // Once the user closes this tip, onReceive calls haveUseWidget.
                if (configTool.isFirstUseWidget(context)) {
                    log("isFirstUseWidget showBusy");
                    curTipType = Header.TIP_TYPE_USAGE_BRIGHT;
                    showBusy(context, appID, false, true, doubleClickBrightTip, remoteViews);
                    return;
                }
            }
            showBusy(context, appID, false, false, "", remoteViews);
        }
    }

    private void initHomeName(Context context, int appID, RemoteViews remoteViews) {
        /**
         *左上角显示应用名, 右侧图标切换桥器或返回
         */
        remoteViews.setTextViewText(titleID, ConfigTool.getInstance().getAppName(context));
        // The right icon has three roles: a back arrow that leaves the brightness or switch panel,
        // a back arrow that closes the home picker, or the home icon that opens the picker. Panel
        // mode is checked first, so it wins over an open picker.
        if (switchDoubleClick.containsKey(appID) || brightDoubleClick.containsKey(appID)) {
            remoteViews.setImageViewResource(switchHome, backLogo);
            remoteViews.setOnClickPendingIntent(switchHome, getPendingIntent(context, -1, SWITCH_CANCEL_ACTION, appID, null, null));
        } else {
            if (switchHomeClick.containsKey(appID) && switchHomeClick.get(appID)) {
                remoteViews.setImageViewResource(switchHome, backLogo);
                remoteViews.setOnClickPendingIntent(switchHome, getPendingIntent(context, -1, HOME_SWITCH_CANCEL_ACTION, appID, null, null));
            } else {
                remoteViews.setImageViewResource(switchHome, homeLogo);
                remoteViews.setOnClickPendingIntent(switchHome, getPendingIntent(context, -1, HOME_SWITCH_ACTION, appID, null, null));
            }
        }
    }
	
	// Below Android 8 the target is ActiveService through getService; from Android 8 on it is this
	// receiver through getBroadcast. pkgName is always added so that onReceive accepts the intent.
	private static PendingIntent getPendingIntent(Context context, int btnID, String action, int appID, String userID, String homeID) {
		Intent intent;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent = new Intent(context, ActiveService.class);
        } else {
            intent = new Intent(context, MyAppWidgetProvider2.class); //android 8 及以上使用广播
        }
        intent.setAction(action);
        intent.putExtra("pkgName", context.getPackageName());
        if(homeID != null)
        	intent.putExtra("homeID", homeID);
        if(userID != null)
        	intent.putExtra("userID", userID);
        intent.putExtra("buttonId", btnID);
        intent.putExtra("action", action);
        // Written under the same key that KEY_APP_ID reads.
        intent.putExtra("appID", appID); //添加额外信息，区分同一手机上的多个 widget
        // Every PendingIntent here uses request code 0, so only the action and data tell them
        // apart; for example, buttonId 3 on widget 42 gives "custom:3_42". Without distinct data,
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier intent that has the same
        // action.
        intent.setData(Uri.parse("custom:" + btnID + "_" + appID)); //缺少这个将会下面的 PendingIntent 将会取消之前的同一个 PendingIntent

        PendingIntent pendingIntent = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
             pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
		return pendingIntent; 
	}
	
	// Debug dump of the three ID sets; isAdd only picks the header line.
	private void prtSet(boolean isAdd) {
		if(isDebug) {
			if(isAdd) {
				Log.i(TAG, " @@@@ update widget @@@@@");
			} else {
				Log.i(TAG, " @@@@ remove widget @@@@@");
			}
			Log.i(TAG, " idsSet:" + idsSet.toString() + " allWidgets:" 
					+ allWidgets.keySet().toString() + " markDoubleClick:" + brightDoubleClick.keySet().toString());
		}
	}

	private static void log(String log) {
		Log.i(TAG, log);
	}
	
	// Null or empty text shows nothing; otherwise CustomToast is called with 3000 as the duration.
	private static void showToast(Context context, String str) {
		if(str == null || str.equals("")) {
			return;
		}
		CustomToast.showToast(context, str, 3000);
	}
	
	// Starts EBrowserActivity in a new task, which startActivity requires from a non-Activity
	// context. setComponent, built from this package's name, names the same target as setClass.
	public static void openMainActivity(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);  
        intent.setClass(context, EBrowserActivity.class);
		intent.setComponent(new ComponentName(context.getApplicationInfo().packageName, "org.zywx.wbpalmstar.engine.EBrowserActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent); //启动 app Loader 页面。
	}

	/**
	 * 是否已添加了 widget
	 */
	public static boolean isWidgetAvailable(Context context) {
		// True when AppWidgetManager reports at least one placed widget of this provider.
		ComponentName componentName = new ComponentName(context, MyAppWidgetProvider2.class);
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
		log(" ids:" + ids.length);
		return ids != null && ids.length > 0;
	}

	/**
	 * 通过 ActiveService 刷新 widget
	 */
	public static void refreshWidgetUI(Context context) {
		// Starts ActiveService with APPWIDGET_UPDATE in the "action" extra, not as the intent
		// action.
		Intent intent = new Intent();
		intent.putExtra("action", AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setClass(context, ActiveService.class);
		context.startService(intent);
	}


	/**
	 * 3 秒后自动退出亮度调节/单开关模式的 runnable
	 *
	 */
    static class CancelBrightRunable implements Runnable {
    	/**
    	 * Timeout that closes the brightness or single-switch panel of the widget last set through
    	 * setContextAndAppID. The context is kept between posts.
    	 */
    	private Context ctx = null;
    	private int appID = APPID_NONE;
    	public static final int TYPE_BRIGHT = 1; //背光
    	public static final int TYPE_SWITCH = 2;
    	
    	public CancelBrightRunable() {
    		super();
    	}
    	
    	public void setContextAndAppID(Context ctx, int appID) {
    		this.ctx = ctx;
    		this.appID = appID;
    	}
    	
		@Override
		public void run() {
			// Does nothing if the user has already left the panel. A brightness entry is removed
			// first, so a widget with both entries needs two timeouts to return to the buttons.
			// The redraw goes through an ACTION_UPDATE_ALL broadcast.
			if(brightDoubleClick.containsKey(appID) || switchDoubleClick.containsKey(appID)) { //退出亮度调节或单开关界面
				if(brightDoubleClick.containsKey(appID)) {
                    brightDoubleClick.remove(new Integer(appID));
                } else {
                    switchDoubleClick.remove(new Integer(appID));
                }
            	lastClickWidgetBtn = null; //reset 取消等待双击
		    	
		    	Intent intent = new Intent(ctx, MyAppWidgetProvider2.class);
		    	intent.setAction(ACTION_UPDATE_ALL);
				intent.putExtra("pkgName", ctx.getPackageName());
		    	intent.setComponent(new ComponentName(ctx, MyAppWidgetProvider2.class));
		        ctx.sendBroadcast(intent);
			}
		}
    }

	/**
	 * 延时执行单击任务的 runnable
	 */
	static class MyRunnable implements Runnable {
		/**
		 * Fires 200 ms after a first tap with no second tap; it starts this widget's queue and
		 * clears the pending tap.
		 */
		private Context ctx = null;
		private int appID = APPID_NONE;

		public void setContextAndAppID(Context ctx, int appID) {
			this.ctx = ctx;
			this.appID = appID;
		}

		@Override
		public void run() {
			doJob(ctx, appID);
			lastClickWidgetBtn = null;
		}
	}
    
	// Receives execTask progress. onExecPrepare shows the spinner on the cached view, and
	// onExecResult maps the result to a message and drives the queue. onExecTimeout only restores
	// the normal view; it neither removes the job nor starts the next one.
	static class TaskCallback implements ITaskCallback {
		@Override
		public void onExecPrepare(Context context, int appID, WidgetBtn wBtn) {
			log("@@@ onExecPrepare appID:" + appID + " btn:" + wBtn.getBtnID());
			showBusy(context, appID, true, false, "", null);
		}

		@Override
		public void onExecResult(Context context, int appID, WidgetBtn wBtn,
				boolean isSuccess, HttpRequestResult httpRet) {
			String tipStr = "";
			ConfigTool configTool = ConfigTool.getInstance();
			// The success, other-error and guest messages need the user's widget config. With none
			// found they stay empty, and showToast then shows nothing.
			WidgetConfig widgetCfg = configTool.getWidgetCfg(context, wBtn.getUserID());
			
			switch(httpRet) {
				case OP_SUCCESS:
					if(widgetCfg != null)tipStr = widgetCfg.getSuccessTip();
					break;
				case OP_NETWORK_ERROR:
					tipStr = EUExUtil.getString("uex_sky_widget_network_error");
					break;
				case OP_DEVICE_OFFLINE:
					tipStr = EUExUtil.getString("uex_sky_widget_device_offline");
					break;
				case OP_BRIDGE_OFFLINE:
					tipStr = EUExUtil.getString("uex_sky_widget_bridge_offline");
					break;
				case OP_INVALID_SESSIONTOKEN:
					tipStr = EUExUtil.getString("uex_sky_widget_login");
					break;
				case OP_OTHER_ERROR:
					if(widgetCfg != null)tipStr = widgetCfg.getFailTip();
					break;
				case OP_IS_GUEST:
					if(widgetCfg != null)tipStr = EUExUtil.getString("uex_sky_widget_have_no_permission");
					break;
				default:
			}
			
			log("@@@ onExecResult appID:" + appID + " btnID:" + wBtn.getBtnID() 
					+ " result:" + httpRet + " isSuccess:" + isSuccess);
			// The finished button leaves the queue before doJob looks at the head again.
			removeJob(appID, wBtn);
			// An expired session stops the queue: the brightness panel closes and the login tip
			// replaces the view, while the remaining jobs stay queued.
			if(httpRet == HttpRequestResult.OP_INVALID_SESSIONTOKEN) {
				curTipType = Header.TIP_TYPE_SESSION_EXPIRED;
				brightDoubleClick.remove(new Integer(appID));
				lastClickWidgetBtn = null; //reset
				showBusy(context, appID, false, true, tipStr, null);
			} else {
				showToast(context, tipStr);
				curTipType = Header.TIP_TYPE_NONE;
				// Starts the next queued button, if there is one.
				boolean doJob = doJob(context, appID);
				if(!doJob) { //所有任务都已执行完时
					// With the queue empty, the normal view returns and the 3000 ms timeout that
					// closes any open panel is armed.
					showBusy(context, appID, false, false, "", null);
					mHandler.removeCallbacks(cancelBrightRunable);
					cancelBrightRunable.setContextAndAppID(context, appID); //3 秒后自动退出调节模式
					mHandler.postDelayed(cancelBrightRunable, CANCEL_BRIGHT_DELAY);
				}
			}
		}

		@Override
		public void onExecTimeout(Context context, int appID, WidgetBtn wBtn) {
			showBusy(context, appID, false, false, "", null);
		}
	}
}
