/*
 * Drives a home-screen widget with four configurable buttons. Taps come back as intents and are
 * routed by action in onReceive. Single taps run a button's task after a 350 ms double-tap window.
 * A double tap on a button with brightness commands opens a six-level brightness panel. Tasks for
 * each widget are queued in jobList and run one at a time, each TaskCallback result starting the
 * next. The views are rebuilt from scratch by updateAllAppWidgets. Per-widget state lives in
 * static maps keyed by app widget id and is rebuilt through autoReloadRemoteView when it is found
 * empty.
 */
package com.qualetia;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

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
 * 实现WidgetBtn的事件接口
 * 实现定时器更新桌面及其子线程更新桌面时用（表盘变更时或广播）
 * 
 */
@SuppressLint({ "NewApi", "UseSparseArrays" })
public class MyAppWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "qjp MyAppWidgetProvider";
	private final String SUF_WHITE = "_white";
	private final String SUF_BLUE = "_blue";
	private final String KEY_APP_ID = "appID";
	// View ids of the four widget buttons; index i lines up with ConfigTool.BT_IDS4[i],
	// widgetImg[i] and widgetTv[i] in initWidgetBtn.
	private int[] btnIDs = 
	{ 
		EUExUtil.getResIdID("btn1"),EUExUtil.getResIdID("btn2"),EUExUtil.getResIdID("btn3"),EUExUtil.getResIdID("btn4")
	};
	// View ids of the six brightness level buttons; the index i is sent as buttonId with
	// BRIGHT_CLICK_ACTION and also picks brightBtnsBg[i] in onReceive.
	private int[] briIDs = 
	{
		EUExUtil.getResIdID("br1"),EUExUtil.getResIdID("br2"),EUExUtil.getResIdID("br3"),EUExUtil.getResIdID("br4"),EUExUtil.getResIdID("br5"),EUExUtil.getResIdID("br6")
	};
	// Only the length of this array is read: onReceive accepts a brightness index only when it is
	// below it, so indices 0 to 5 pass.
	private int[] briValues = 
		{ 1, 2, 4, 6, 8, 10 };
	// The return button of the brightness panel; only the first entry is wired, with
	// briRetValue[0] = -1 as its buttonId.
	private int[] briRetIDs = 
	{
			EUExUtil.getResIdID("ret1"),EUExUtil.getResIdID("ret2")
	};
	private int[] briRetValue = 
		{ -1, -2 };
	
	// Highlight backgrounds behind the brightness buttons; onReceive hides all six, then shows
	// only the tapped index.
	private int[] brightBtnsBg = 
	{ 
			EUExUtil.getResIdID("br1_bg"),EUExUtil.getResIdID("br2_bg"),EUExUtil.getResIdID("br3_bg"),EUExUtil.getResIdID("br4_bg"),EUExUtil.getResIdID("br5_bg"),EUExUtil.getResIdID("br6_bg")
	};
	
	private final int titleID = EUExUtil.getResIdID("title_bar_title_id");
	private final int logoID = EUExUtil.getResIdID("title_bar_app_logo_id");
	private final int gotoApp = EUExUtil.getResIdID("title_bar_jump_id");
	private final int switchHome = EUExUtil.getResIdID("title_bar_switch_home_id");

	private int[] addImg = 
		{ 
			EUExUtil.getResDrawableID("plugin_uexskywidget_add_icon_white"), 
			EUExUtil.getResDrawableID("plugin_uexskywidget_add_icon_blue") 
		};
	private int[] widgetImg = 
		{ 
			EUExUtil.getResIdID("img1"), EUExUtil.getResIdID("img2"), EUExUtil.getResIdID("img3"),EUExUtil.getResIdID("img4")
		};
	private int[] widgetTv = 
		{ 
			EUExUtil.getResIdID("tv1"), EUExUtil.getResIdID("tv2"), EUExUtil.getResIdID("tv3"),EUExUtil.getResIdID("tv4"),
			EUExUtil.getResIdID("tv5"), EUExUtil.getResIdID("tv6"), EUExUtil.getResIdID("tv7"),EUExUtil.getResIdID("tv8")
		};
	private int[] brWhiteIcon = 
		{
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_1"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_2"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_3"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_4"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_5"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_white_6")
		};
	private int[] brGreyIcon = 
		{
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_1"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_2"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_3"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_4"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_5"),
			EUExUtil.getResDrawableID("plugin_uexskywidget_br_grey_6")
		};
	
	// Broadcast action that makes onReceive rebuild every widget; senders add a pkgName extra so
	// the package check in onReceive lets it through.
	public static final String ACTION_UPDATE_ALL = "pelletia.widget.update.all4";
	private static final String WIDGET_CLICK_ACTION = "pelletia.widget.click.action4";
	private static final String BRIGHT_CLICK_ACTION = "pelletia.widget.bright.click.action4";
	private static final String BTN_CONFIG_ACTION = "pelletia.widget.btn.config.action4";

	private static final String BRIGHT_RET_ACTION = "pelletia.widget.bright.ret.action4";

	private static final String HOME_SWITCH_ACTION = "pelletia.widget.home.switch.action4";
	private static final String HOME_SURE_ACTION = "pelletia.widget.home.sure.action4";
	private static final String HOME_SWITCH_CANCEL_ACTION = "pelletia.widget.home.switch.cancel.action4";
	private static final String HOME_SET_CURRENT_HOME = "pelletia.widget.set.current.home.action";

	// Tip shown the first time a widget has a button with brightness commands, telling the user to
	// double tap to set brightness.
	private String doubleClickBrightTip = EUExUtil.getString("uex_sky_widget_double_click_set_bright_tip");
	// Interval in milliseconds between frames of the loading animation, so the eight frames cycle
	// every 4.8 seconds.
	private static final int REFRESH_TIME = 600;

	// Marks "no widget id" in intent extras; the same -1 also serves as a buttonId for intents
	// that do not belong to one of the four buttons.
	private static final int APPID_NONE = -1;

	private static final boolean isDebug = true;
	// Handler on the main thread. The delayed click and cancel runnables and each loading frame
	// are posted here, so shared state is changed from one thread.
	static Handler mHandler = new Handler(Looper.getMainLooper());
	// The button whose first tap is still inside the 350 ms double-tap window; null when no tap is
	// pending.
	private static WidgetBtn lastClickWidgetBtn = null;

	// Theme of the last layout built; it is set by initWidgetStyle and read by the later init
	// steps and by the loading timer to pick icons.
	static ThemeColor curTheme = ThemeColor.THEME_COLOR_BLACK;
	// The widget ids are held in static collections because Android makes a new provider instance
	// for each broadcast; the maps last only as long as the process.
	private static Set<Integer> idsSet = new HashSet<Integer>();
	private static HashMap<Integer, WidgetBtn> markDoubleClick = new HashMap<Integer, WidgetBtn>();
	private static HashMap<Integer, Boolean> switchHomeClick = new HashMap<Integer, Boolean>();
	// Pending tasks per widget id, run in order from index 0 by doJob; TaskCallback removes each
	// finished button before starting the next.
	private static HashMap<Integer, List<WidgetBtn>> jobList = new HashMap<Integer, List<WidgetBtn>>();
	// Last RemoteViews pushed for each widget. showBusy and the loading timer change these cached
	// views in place and push them again.
	private static HashMap<Integer, RemoteViews> allWidgets = new HashMap<Integer, RemoteViews>();
	private static ITaskCallback callback = new TaskCallback();

	private static String addTip = "Add"; 
	private static boolean needStartService = true;
	
	private static final int TIP_TYPE_NORMAL = 0;
	private static final int TIP_TYPE_USE_BRIGHT = 1;
	private static final int TIP_TYPE_LOGIN_TIMEOUT = 2;
	// Which tip the tip button confirms. Its value is sent as buttonId with HOME_SURE_ACTION and
	// checked there: 1 for the brightness hint, 2 for a login timeout.
	private static int curTipType = TIP_TYPE_NORMAL;
	/*
	 * 延迟执行任务runable
	 */
	private static MyRunnable run = new MyRunnable();

	// A single shared instance runs the queued job once the double-tap window ends;
	// setContextAndAppID must be called before each post because the fields are overwritten.
	static class MyRunnable implements Runnable {
		private Context ctx = null;
		private int appID = APPID_NONE;

		public void setContextAndAppID(Context ctx, int appID) {
			this.ctx = ctx;
			this.appID = appID;
		}

		@Override
		public void run() {
			// Runs after the 350 ms delay unless a second tap removed it first; clearing
			// lastClickWidgetBtn afterwards lets the next tap start a new window.
			doJob(ctx, appID);
			lastClickWidgetBtn = null;
		}
	}

	private static CancelBrightRunable cancelBrightRunable = new CancelBrightRunable();

	/*
	 * 延迟执行任务runable
	 */
	static class CancelBrightRunable implements Runnable {
		private Context ctx = null;
		private int appID = APPID_NONE;

		public void setContextAndAppID(Context ctx, int appID) {
			this.ctx = ctx;
			this.appID = appID;
		}

		@Override
		public void run() {
			log("cancelBrightRunable exec...");
			// Dropping the mark makes the rebuild show the normal buttons instead of the
			// brightness panel.
			markDoubleClick.remove(appID);
			lastClickWidgetBtn = null;
			Intent intent = new Intent(ctx, MyAppWidgetProvider.class);
			intent.setAction(ACTION_UPDATE_ALL);
			// Without pkgName, onReceive returns early for this custom action, so the extra is
			// needed for the update to happen.
			intent.putExtra("pkgName", ctx.getPackageName());
			ctx.sendBroadcast(intent);
			log("cancelBrightRunable exec..updateAllAppWidgets");
		}

	}

	private static final int CANCEL_BRIGHT_DELAY = 3000;

	/**
	 * 分步显示Loading图标
	 */
	private static Timer timer = null;
	private static TimerTask timerTask = null;

	static int loadingIndex = 0;

	// Loading frames for the dark theme, cycled by index modulo 8; blackLoadIcons serves the other
	// theme.
	static int[] whiteLoadIcons = { 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_1_white"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_2_white"),
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_3_white"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_4_white"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_5_white"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_6_white"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_7_white"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_8_white") 
		};
	static int[] blackLoadIcons = { 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_1_black"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_2_black"),
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_3_black"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_4_black"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_5_black"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_6_black"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_7_black"), 
		EUExUtil.getResDrawableID("plugin_uexskywidget_loading_8_black") 
		};

	public MyAppWidgetProvider() {
		super();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		log("------------------onUpdate");
		ConfigTool ct = ConfigTool.getInstance();
		if (needStartService) {
			Intent intent = new Intent();
			intent.setClass(context, ActiveService.class);
			context.startService(intent); // 启动Service

			needStartService = false;
			
			log("------------------startService");
		}
		
		if (isDebug) {
			Log.d(TAG, "@@@@@ life MyAppWidgetProvider onUpdate @@@@@@");
		}
		// Sets the button id array in ConfigTool before any button config is read.
		ct.setBtnArray(context, ConfigTool.BT_IDS4);
		// 每次 Widget 被创建时，创建一个新的id和RemoteView的关联 这里初始化认为是 view没被创建
		if (isDebug) {
			for (int id : appWidgetIds) {
				Log.d(TAG, ("onUpdate(): appWidgetId" + id));
				idsSet.add(id);
			}
		}
		// All click, job, double-tap and home-switch state is dropped, so an update during a
		// pending task returns that widget to its plain layout.
		allWidgets.clear();
		jobList.clear();
		markDoubleClick.clear();
		switchHomeClick.clear();
		// 每次 Widget 被创建时，更新桌面
		updateAllAppWidgets(true, context, AppWidgetManager.getInstance(context), idsSet);
		prtSet(true);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		if (isDebug) {
			Log.d(TAG, ("life onAppWidgetOptionsChanged"));
		}
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if (isDebug) {
			Log.d(TAG, ("life onDeleted(): appWidgetIds.length=" + appWidgetIds.length));
		}
		// Drops every per-widget entry for the removed ids so no stale RemoteViews or queued jobs
		// are kept for them.
		for (int id : appWidgetIds) {
			idsSet.remove(id);
			addOrRemoveRemoteViewInHash(false, id, null);
			jobList.remove(id);
			markDoubleClick.remove(id);
		}
		if (isDebug) {
			prtSet(false);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		if (isDebug) {
			Log.d(TAG, ("life onEnabled"));
		}
		super.onEnabled(context);
		// Forces the next onUpdate to start ActiveService again after the first widget instance is
		// placed.
		needStartService = true;
	}

	@Override
	public void onDisabled(Context context) {
		if (isDebug) {
			Log.d(TAG, ("life onDisabled"));
		}
		super.onDisabled(context);
	}

	/**
	 * 为appID添加待执行的WidgetBtn（不重复添加）
	 * 
	 * @param appID
	 * @param btn
	 * @return
	 */
	private boolean addJob(int appID, WidgetBtn btn) {
		List<WidgetBtn> btns = jobList.get(appID);
		boolean contain = false;
		if (btns != null) {
			for (WidgetBtn widgetBtn : btns) {
				if (widgetBtn.equals(btn)) {
					contain = true;
					break;
				}
			}
			if (!contain) {
				btns.add(btn);
				jobList.put(appID, btns);
				return true;
			}

		} else {
			List<WidgetBtn> btnList = new ArrayList<WidgetBtn>();
			btnList.add(btn);
			jobList.put(appID, btnList);
			return false;
		}
		return false;
	}

	/**
	 * 移除appID对应的job
	 * 
	 * @param appID
	 * @param btn
	 * @return
	 */
	private static boolean removeJob(int appID, WidgetBtn btn) {

		List<WidgetBtn> btns = jobList.get(appID);
		if (btns != null) {
			int index = -1;
			for (int i = 0; i < btns.size(); i++) {
				if (btn.equals(btns.get(i))) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				btns.remove(index);
				jobList.put(appID, btns);
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * 按钮点击
	 * 
	 * @param context
	 * @param appID
	 * @param btn
	 */
	public void widgetClick(Context context, int appID, WidgetBtn btn) {
		if (lastClickWidgetBtn == null) {
			// A fresh tap ends any brightness mode left from an earlier double tap on this widget.
			if (markDoubleClick.get(appID) != null) {
				markDoubleClick.remove(appID);
			}
			lastClickWidgetBtn = btn;
			addJob(appID, lastClickWidgetBtn);
			run.setContextAndAppID(context, appID);
			mHandler.postDelayed(run, 350);
		} else {
			// Double tap on the same button. With brightness commands, the queued run is dropped
			// and the brightness panel opens for 3 seconds; without them, the queue runs at once.
			if (lastClickWidgetBtn.equals(btn)) {// 点击同一个按钮
				mHandler.removeCallbacks(run);
				lastClickWidgetBtn = null;
				if (btn.getBrightCmdList() != null && btn.getBrightCmdList().length() > 0) {
					// The button leaves the queue so the panel's level taps are the only thing
					// that runs it.
					removeJob(appID, btn);
					markDoubleClick.put(appID, btn);
					updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);

					cancelBrightRunable.setContextAndAppID(context, appID);
					mHandler.removeCallbacks(cancelBrightRunable);
					// Reposting after removeCallbacks restarts the 3-second countdown instead of
					// adding a second one.
					mHandler.postDelayed(cancelBrightRunable, CANCEL_BRIGHT_DELAY);
				} else {
					doJob(context, appID);
				}
			} else {
				// A different button tapped within the window is queued behind the first, and the
				// queue starts now; doJob runs the first entry, and the rest follow through
				// TaskCallback.
				mHandler.removeCallbacks(run);
				lastClickWidgetBtn = null;
				addJob(appID, btn);
				log("点击不同按钮...");
				doJob(context, appID);
			}
		}
	}

	/**
	 * 执行appID的第一个job
	 * 
	 * @param context
	 * @return
	 */
	private static boolean doJob(Context context, int appID) {
		List<WidgetBtn> btns = jobList.get(appID);
		if (btns != null && btns.size() > 0) {
			for (WidgetBtn widgetBtn : btns) {
				log("job btn:" + widgetBtn.getBtnID());
			}
			log("doJob...");
			if (callback == null) {
				callback = new TaskCallback();
			}
			// The head is not removed here; onExecResult removes it after the result arrives, so a
			// second doJob before then would run the same button again.
			btns.get(0).execTask(context, appID, mHandler, callback, false);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int appID = intent.getIntExtra(KEY_APP_ID, APPID_NONE);
		String pkgName = intent.getStringExtra("pkgName");
		Log.i(TAG, "@@@@@ OnReceive:" + "Action: " + action + " appID:" + appID + " pkgName:" + pkgName);
		// Intents with pkgName must come from this package. Intents without it may only be one of
		// the four system widget actions; anything else is ignored.
		if (pkgName != null) {
			if (!context.getPackageName().equals(pkgName)) {
				log("@@@@ not the same app event");
				return;
			}
		} else {
			if (!action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					&& !action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					&& !action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
					&& !action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
				return;
			}
		}
	
		ConfigTool ct = ConfigTool.getInstance();
		// The test is written the other way round from the other branches: it is true when the
		// action is a substring of ACTION_UPDATE_ALL.
		if (ACTION_UPDATE_ALL.contains(action)) {
			boolean isShowDefault= intent.getBooleanExtra("showDefault", false);
			if (isShowDefault) {
				// showDefault leaves home-switch mode on every widget before the rebuild.
				switchHomeClick.clear();
			}
			updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
		} 
		else if (action.contains(WIDGET_CLICK_ACTION)) {
			autoReloadRemoteView(context, appID);
			int buttonId = intent.getIntExtra("buttonId", 0);
			HomeMgr hm = HomeMgr.getInstance();
			// Index 0 is the user id and index 1 the home id; an empty string in either means no
			// current home, so no button config is looked up.
			List<String> homeIDs = hm.getCurrentUserHome(context);

			WidgetBtn btn = null;
			HomeInfo homeInfo = null;
			if (homeIDs.get(0).equals("") || homeIDs.get(1).equals("")) {
				
			} else {
				homeInfo = hm.loadHomeByUseIDHomeID(context, homeIDs.get(0), homeIDs.get(1));
				btn = ct.getBtnConfig(context, homeIDs.get(0), homeIDs.get(1), buttonId);
			}

			// With no config for this slot, the app is opened, and when a home is known, a
			// "config" action for this button is stored in ConfigTool.
			if (btn == null) { // 新建按钮
				openMainActivity(context);
				if (homeIDs.get(0).equals("") || homeIDs.get(1).equals("")) {
					
				} else {
					if (homeInfo != null) {
						ct.setAction(context, homeIDs.get(0), homeInfo.getUserName(), homeIDs.get(1), buttonId, "config",
								ConfigTool.BT_IDS4);
					} else {
						ct.setAction(context, homeIDs.get(0), "", homeIDs.get(1), buttonId, "config",
								ConfigTool.BT_IDS4);
					}
				}
			} else {
				// A tap only runs a task when the intent names a real widget id.
				if (appID != APPID_NONE) {
					ct.setBtnArray(context, ConfigTool.BT_IDS4);
					widgetClick(context, appID, btn);
				}
			}
		} 
		else if (action.contains(BRIGHT_CLICK_ACTION)) {
			RemoteViews rv = autoReloadRemoteView(context, appID);
			int buttonId = intent.getIntExtra("buttonId", 0);
			if (rv != null) {
				// Highlights the tapped level at once in the cached view. That view is not pushed
				// here; it shows when showBusy next pushes it.
				for (int i = 0; i < brightBtnsBg.length; i++) {
					rv.setViewVisibility(brightBtnsBg[i], View.GONE);
				}
				if (buttonId >= 0 && buttonId < brightBtnsBg.length) {
					rv.setViewVisibility(brightBtnsBg[buttonId], View.VISIBLE);
				}
			}

			WidgetBtn btn = markDoubleClick.get(appID);
			log("brightIndex:" + buttonId + " setBrightBtn:" + btn);
			// The level only runs while this widget is in brightness mode and the index is in 0 to
			// 5; the pending auto-cancel is stopped so the panel stays open during the task.
			if (btn != null && buttonId >= 0 && briValues.length > buttonId) {
				if (callback == null) {
					callback = new TaskCallback();
				}
				mHandler.removeCallbacks(cancelBrightRunable);
				ct.setBtnArray(context, ConfigTool.BT_IDS4);
				btn.execTask(context, appID, mHandler, buttonId, callback, false);
			}
		} 
		else if (action.contains(BRIGHT_RET_ACTION)) {
			autoReloadRemoteView(context, appID);
			markDoubleClick.remove(appID);
			updateAllAppWidgets(false, context, AppWidgetManager.getInstance(context), idsSet);
		} 
		else if (action.contains(BTN_CONFIG_ACTION)) {
			autoReloadRemoteView(context, appID);
			int btnID = intent.getIntExtra("buttonId", 0);
			log("@@@ BTN_CONFIG_ACTION btnID:" + btnID);
			openMainActivity(context);
		} 
		else if(action.contains(HOME_SWITCH_ACTION)) {
			autoReloadRemoteView(context, appID);
			// The title-bar switch always sends -1 as buttonId, so only the -1 branch does
			// anything.
			int buttonId = intent.getIntExtra("buttonId", APPID_NONE);
			log("HOME_SWITCH_ACTION appID:" + appID + " btnID:" + buttonId);

			if (buttonId != APPID_NONE) {
			} else {
				HomeMgr hm = HomeMgr.getInstance();
				List<String> homeIDs = hm.getCurrentUserHome(context);
				List<HomeInfo> homeInfos = new ArrayList<HomeInfo>();
				if (!homeIDs.get(0).equals("")) {
					homeInfos = hm.loadUserHomes(context, homeIDs.get(0));
				}
				// More homes than the four buttons can show: the app is opened with a "switchHome"
				// action, and the widget stays as it is because this return also skips
				// super.onReceive.
				if (homeInfos.size() > btnIDs.length) {
					
					openMainActivity(context);
					
					HomeInfo homeInfo = hm.loadHomeByUseIDHomeID(context, homeIDs.get(0), homeIDs.get(1));
					if (homeInfo != null) {
						ct.setAction(context, homeIDs.get(0), homeInfo.getUserName(), homeIDs.get(1), buttonId, "switchHome",
								ConfigTool.BT_IDS4);
					} else {
						ct.setAction(context, homeIDs.get(0), "", homeIDs.get(1), buttonId, "switchHome",
								ConfigTool.BT_IDS4);
					}
					return;
				}
				// Toggles home-switch mode, so a second tap on the switch icon goes back to the
				// normal buttons.
				if (switchHomeClick.get(appID) != null && switchHomeClick.get(appID)) {
					switchHomeClick.put(appID, false);
				} else {
					switchHomeClick.put(appID, true);
				}
				refreshMainUI(context, appID, action);
			}
		} 
		else if (action.contains(HOME_SURE_ACTION)) {
			autoReloadRemoteView(context, appID);
			int buttonId = intent.getIntExtra("buttonId", 0);
			// buttonId carries the tip type set in curTipType when the tip was drawn, not a button
			// index.
			if (buttonId == TIP_TYPE_USE_BRIGHT) { 
				log("@@@HOME_SURE_ACTION TIP_TYPE_USE_BRIGHT");
				ct.haveUseWidget(context);
				curTipType = TIP_TYPE_NORMAL;
			} else if (buttonId == TIP_TYPE_LOGIN_TIMEOUT) {
				String homeID = intent.getStringExtra("homeID");
				String userID = intent.getStringExtra("userID");
				log("@@@ HOME_SURE_ACTION homeID:" + homeID + " userID:" + userID);
				// userID and homeID come from the current home when the tip was drawn. The app is
				// opened for re-authorisation only when that home still loads.
				HomeInfo hi = HomeMgr.getInstance().loadHomeByUseIDHomeID(context, userID, homeID);
				if (hi != null) {
					log("@@@ HOME_SURE_ACTION homeID homeInfo!=null");
					ct.setAction(context, userID, hi.getUserName(), hi.getHomeID(), APPID_NONE, "authRequest",
							ConfigTool.BT_IDS4);
					openMainActivity(context);
				}
			}
			// Always hides the tip overlay afterwards, whatever its type.
			showBusy(context, appID, false, false, "", null);
		} 
		else if (action.equals(HOME_SET_CURRENT_HOME)) {
			autoReloadRemoteView(context, appID);
			switchHomeClick.put(appID, false);
			String homeID = intent.getStringExtra("homeID");
			String userID = intent.getStringExtra("userID");
			HomeMgr.getInstance().setCurrentUserHome(context, userID, homeID);
			refreshMainUI(context, appID, action);
		} 
		else if (action.contains(HOME_SWITCH_CANCEL_ACTION)) {
			autoReloadRemoteView(context, appID);
			switchHomeClick.put(appID, false);
			refreshMainUI(context, appID, action);
		} 
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			log(" @@@@ myappwidget receive android.appwidget.action.APPWIDGET_UPDATE @@@");
			autoReloadRemoteView(context, appID);
		}
		super.onReceive(context, intent);
	}

	/**
	 * 如进程被杀掉 广播事件来时 自动重新加载remoteView
	 * 
	 * @param context
	 * @param appID
	 * @return
	 */
	private RemoteViews autoReloadRemoteView(Context context, int appID) {
		RemoteViews rv = allWidgets.get(appID);
		// -1 also forces a reload, since no cached view exists for it.
		if (rv == null || appID == APPID_NONE) {
			log("autoReloadRemoteView appID:" + appID);
			ComponentName comName = new ComponentName(context, MyAppWidgetProvider.class);
			int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(comName);
			idsSet.clear();
			for (int i = 0; i < appWidgetIds.length; i++) {
				idsSet.add(appWidgetIds[i]);
			}
			updateAllAppWidgets(true, context, AppWidgetManager.getInstance(context), idsSet);
			return allWidgets.get(appID);
		}
		return rv;
	}

	/**
	 * 启动定时显示Loading图标任务
	 * 
	 * @param context
	 * @param appID
	 */
	private static void startLoadingTimer(final Context context, final int appID) {
		stopLoadingTimer();
		final RemoteViews r = allWidgets.get(appID);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		loadingIndex = 0;
		if (r != null) {
			if (timer == null) {
				timer = new Timer();
			}
			if (timerTask == null) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (curTheme == ThemeColor.THEME_COLOR_BLACK) {
									// Example: on the tenth tick loadingIndex is 9, and 9 % 8 = 1
									// picks the second frame; the post-increment moves on to 10.
									r.setImageViewResource(EUExUtil.getResIdID("busy_img"),
										whiteLoadIcons[loadingIndex++ % whiteLoadIcons.length]);
								} else {
									r.setImageViewResource(EUExUtil.getResIdID("busy_img"),
										blackLoadIcons[loadingIndex++ % blackLoadIcons.length]);
								}
								appWidgetManager.updateAppWidget(appID, r);
							}
						});
					}
				};
			}
			// First frame now, then every REFRESH_TIME ms, until stopLoadingTimer cancels it.
			timer.schedule(timerTask, 0, REFRESH_TIME);
		}
	}

	/**
	 * 停止定时显示Loading图标任务
	 */
	private static void stopLoadingTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Widget 显示等待Loading图标状态
	 * 
	 * @param context
	 * @param appID
	 * @param busy
	 * @param isTip
	 * @param tip
	 * @param r
	 */
	private static void showBusy(Context context, int appID, boolean busy, boolean isTip, String tip, RemoteViews r) {
		RemoteViews rv = null;
		if (r != null) {
			rv = r;
		} else {
			rv = allWidgets.get(appID);
		}
		if (rv == null) {
			log("@@@error!!! view==null appID:" + appID);
			return;
		}

		if (busy) {
			log("showBusy setViewVisibility VISIBLE");
			            
			// 设置等待图标点击
			Intent intent = new Intent(context, MyAppWidgetProvider.class);
			// The overlay gets a click that goes to this receiver with an empty action and no
			// pkgName; onReceive's early return drops it, so taps on the overlay do nothing.
			intent.setAction("");
			PendingIntent pengdingIntent2 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(EUExUtil.getResIdID("busy_tip_Linear_id"), pengdingIntent2);
			rv.setViewVisibility(EUExUtil.getResIdID("busy_Linear_id"), View.VISIBLE);
			rv.setViewVisibility(EUExUtil.getResIdID("tip_Linear_id"), View.GONE);
			rv.setViewVisibility(EUExUtil.getResIdID("busy_tip_Linear_id"), View.VISIBLE);
			
			// Started last so the first frame draws over the view just made visible.
			startLoadingTimer(context, appID);
		} else if (isTip) {
			stopLoadingTimer();
			//将桌面按钮隐藏
			rv.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
			rv.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.GONE);
			// 设置提示文字
			rv.setTextViewText(EUExUtil.getResIdID("tip_btn"), tip);
			rv.setViewVisibility(EUExUtil.getResIdID("busy_tip_Linear_id"), View.VISIBLE);
			rv.setViewVisibility(EUExUtil.getResIdID("busy_Linear_id"), View.GONE);
			rv.setViewVisibility(EUExUtil.getResIdID("tip_Linear_id"), View.VISIBLE);
			 
			
			HomeMgr hm = HomeMgr.getInstance();
			List<String> homeIDs = hm.getCurrentUserHome(context);
			// 设置提示文字点击
			PendingIntent pendingIntent = getPendingIntent(context, curTipType, HOME_SURE_ACTION, appID, homeIDs.get(0),
					homeIDs.get(1));
			rv.setOnClickPendingIntent(EUExUtil.getResIdID("tip_btn"), pendingIntent);
			
			// 设置等待图标点击
			Intent intent = new Intent(context, MyAppWidgetProvider.class);
			intent.setAction("");
			PendingIntent pengdingIntent2 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(EUExUtil.getResIdID("busy_tip_Linear_id"), pengdingIntent2);
		} else {
			stopLoadingTimer();
			// Going back to normal, a widget still marked for brightness keeps its panel instead
			// of the four buttons.
			if (markDoubleClick.get(appID) != null) {
				rv.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.VISIBLE);
				rv.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.GONE);
			} else {
				rv.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
				rv.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.VISIBLE);
			}
			log("showBusy setViewVisibility GONE");
			rv.setViewVisibility(EUExUtil.getResIdID("tip_Linear_id"), View.GONE);
			rv.setViewVisibility(EUExUtil.getResIdID("busy_Linear_id"), View.GONE);
			rv.setViewVisibility(EUExUtil.getResIdID("busy_tip_Linear_id"), View.GONE);
			
		}
		if (r == null) {
			AppWidgetManager.getInstance(context).updateAppWidget(appID, rv);
			addOrRemoveRemoteViewInHash(true, appID, rv);
		}
	}

	// Clears double-tap and brightness state, then asks for a full rebuild by broadcast. The
	// cached-view check is skipped for HOME_SET_CURRENT_HOME, which always refreshes.
	private void refreshMainUI(Context context, int appID, String action) {
		if (!action.equals(HOME_SET_CURRENT_HOME)) {
			RemoteViews rv = allWidgets.get(appID);
			if (rv == null) {
				log("@@@error!!! refreshWidgetUI view==null appID:" + appID);
				return;
			}

		}
		markDoubleClick.remove(appID);
		lastClickWidgetBtn = null;

		Intent intent = new Intent(context, MyAppWidgetProvider.class);
		intent.setAction(ACTION_UPDATE_ALL);
		intent.putExtra("pkgName", context.getPackageName());
		context.sendBroadcast(intent);
		log("cancelBrightRunable exec..updateAllAppWidgets");
	}

	/**
	 * @param context
	 * @param appWidgetManager
	 */
	private void updateAllAppWidgets(boolean isCreate, Context context, AppWidgetManager appWidgetManager,
			Set<Integer> ids) {
		if (isDebug) {
			Log.d(TAG, ("updateAllAppWidgets(): size=" + ids.size() + " isCreate:" + isCreate));
			prtSet(true);
		}
		if (ids.size() == 0) {
			
			ComponentName comName = new ComponentName(context, MyAppWidgetProvider.class);
			int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(comName);
			idsSet.clear();
			for (int i = 0; i < appWidgetIds.length; i++) {
				idsSet.add(appWidgetIds[i]);
				ids = idsSet;
			}
		}
		Iterator<Integer> it = ids.iterator();
		while (it.hasNext()) {
			boolean haveDefaultTip = false;
			int appID = it.next();

			// initWidgetStyle must run first: it sets curTheme, which the later init steps read.
			RemoteViews remoteView = initWidgetStyle(context);
			// Whether any configured button has brightness commands; initTipBtn uses it to decide
			// on the first-use hint.
			haveDefaultTip = initWidgetBtn(context, appID, remoteView);
			initBrightBtn(context, appID, remoteView);
			initConfigBtn(context, appID, remoteView);
			initSwitchBtn(context, appID, remoteView);
			initTipBtn(context, appID, remoteView, haveDefaultTip);
			initHomeName(context, appID, remoteView);

			log("appWidgetManager.updateAppWidget");
			appWidgetManager.updateAppWidget(appID, remoteView);
			// The cached view becomes the one just pushed, so later showBusy calls and loading
			// frames edit the current layout.
			addOrRemoveRemoteViewInHash(true, appID, remoteView);
		}
	}

	private static void addOrRemoveRemoteViewInHash(boolean isAdd, int appID, RemoteViews rv) {
		if (isAdd) {
			log("@@@@ update widget isAdd id:" + appID);
			allWidgets.put(appID, rv);
		} else {
			log("@@@@ remove widget remove id:" + appID);
			allWidgets.remove(appID);
		}
	}

	// Picks the dark or light layout from the current home's theme. As side effects it sets
	// curTheme and loads the add-button label from the user's widget config.
	private RemoteViews initWidgetStyle(Context context) {
		// 计算Widget 当前主题色
		ConfigTool ct = ConfigTool.getInstance();
		List<String> homeIDs = HomeMgr.getInstance().getCurrentUserHome(context);
		curTheme = ct.getThemeStyle(context, homeIDs.get(0), homeIDs.get(1));
		
		WidgetConfig mWc = ct.getWidgetCfg(context, homeIDs.get(0));
		if (mWc != null) {
			addTip = mWc.getAddTip();
		}

		if (curTheme == ThemeColor.THEME_COLOR_BLACK) {
			return new RemoteViews(context.getPackageName(), EUExUtil.getResLayoutID("plugin_uexskywidget_widget_layout_black"));
		} else {
			return new RemoteViews(context.getPackageName(), EUExUtil.getResLayoutID("plugin_uexskywidget_widget_layout_white"));
		}
	}

	/**
	 * 初始化四个按钮 如有配置信息 则添加按钮事件 没有配置信息 则添点击事件
	 * 
	 * @param context
	 * @param appID
	 * @param remoteView
	 * @return 是否有带亮度调节的按钮
	 */
	private boolean initWidgetBtn(Context context, int appID, RemoteViews remoteView) {
		HomeMgr hm = HomeMgr.getInstance();
		// 绑定四个按钮

		List<String> homeIDs = hm.getCurrentUserHome(context);
		
		List<HomeInfo> homeInfos = new ArrayList<HomeInfo>();
		if (!homeIDs.get(0).equals("")) {
			homeInfos = hm.loadUserHomes(context, homeIDs.get(0));
		}

		boolean isDefaultTip = false;
		for (int i = 0; i < btnIDs.length; i++) {
			if (switchHomeClick.get(appID) != null && switchHomeClick.get(appID)) {// 展示可切换家
				if (i < homeInfos.size()) {
					PendingIntent pengdingIntent = getPendingIntent(context, ConfigTool.BT_IDS4[i], HOME_SET_CURRENT_HOME, appID,
							homeInfos.get(i).getUserID(), homeInfos.get(i).getHomeID());
					remoteView.setOnClickPendingIntent(btnIDs[i], pengdingIntent);
					if (curTheme == ThemeColor.THEME_COLOR_BLACK) {
						remoteView.setImageViewResource(widgetImg[i],
								EUExUtil.getResDrawableID("plugin_uexskywidget_home"));
					} else {
						remoteView.setImageViewResource(widgetImg[i],
								EUExUtil.getResDrawableID("plugin_uexskywidget_home"));
					}
					remoteView.setTextViewText(widgetTv[i], homeInfos.get(i).getHomeName());
				} else {
					PendingIntent pengdingIntent = getPendingIntent(context, ConfigTool.BT_IDS4[i], HOME_SWITCH_CANCEL_ACTION,
							appID, "", "");
					remoteView.setOnClickPendingIntent(btnIDs[i], pengdingIntent);
					remoteView.setImageViewResource(widgetImg[i], -1);
					remoteView.setTextViewText(widgetTv[i], "");
				}
			} else {// 展示正常桌面按钮
				// Normal mode: each slot sends WIDGET_CLICK_ACTION with its BT_IDS4 id, even when
				// it is unconfigured; onReceive then opens the app for setup.
				PendingIntent pengdingIntent = getPendingIntent(context, ConfigTool.BT_IDS4[i], WIDGET_CLICK_ACTION, appID,
						null, null);
				remoteView.setOnClickPendingIntent(btnIDs[i], pengdingIntent);

				ConfigTool ctl = ConfigTool.getInstance();
				WidgetBtn btn = null;
				if (homeIDs.get(0).equals("") || homeIDs.get(1).equals("")) {
					
				} else {
					btn = ctl.getBtnConfig(context, homeIDs.get(0), homeIDs.get(1), ConfigTool.BT_IDS4[i]);
				}

				if (btn != null) {

					if (btn.getBrightCmdList() != null && btn.getBrightCmdList().length() > 0) {
						isDefaultTip = true;
					}

					if (curTheme == ThemeColor.THEME_COLOR_BLACK) {
						// The icon resource name is built as the configured icon name plus
						// "_white".
						remoteView.setImageViewResource(widgetImg[i], EUExUtil.getResDrawableID(btn.getBtnIcon() + SUF_WHITE));
						remoteView.setTextViewText(widgetTv[i], btn.getBtnName());
					} else {
						remoteView.setImageViewResource(widgetImg[i], EUExUtil.getResDrawableID(btn.getBtnIcon() + SUF_WHITE));
						remoteView.setTextViewText(widgetTv[i], btn.getBtnName());
					}
				} else {
					log("initWidgetBtn widgetBtn == null");
					if (curTheme == ThemeColor.THEME_COLOR_BLACK) {
						remoteView.setImageViewResource(widgetImg[i], addImg[0]);
						remoteView.setTextViewText(widgetTv[i], addTip);
					} else {
						remoteView.setImageViewResource(widgetImg[i], addImg[0]);
						remoteView.setTextViewText(widgetTv[i], addTip);
					}
				}
			}

		}
		return isDefaultTip;
	}

	/**
	 * 初始化加载亮度按钮
	 * 
	 * @param context
	 * @param appID
	 * @param remoteView
	 */
	private void initBrightBtn(Context context, int appID, RemoteViews remoteView) {
		WidgetBtn btn = markDoubleClick.get(appID);
		if (btn != null) {
			JSONArray list = btn.getBrightCmdList();

			if (list != null && list.length() > 0) {
				remoteView.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.GONE);
				remoteView.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.VISIBLE);

				// 设置亮度点击事件
				int len = briIDs.length;
				for (int i = 0; i < len; i++) {
					// i % len is always i here, since i stays below len.
					int briIndex = i % len;
					PendingIntent pengdingIntent = getPendingIntent(context, briIndex, BRIGHT_CLICK_ACTION, appID, null,
							null);
					remoteView.setOnClickPendingIntent(briIDs[i], pengdingIntent);
				}

				int retID = briRetIDs[0];

				PendingIntent ret1Intent = getPendingIntent(context, briRetValue[0], BRIGHT_RET_ACTION, appID, null, null);
				remoteView.setOnClickPendingIntent(EUExUtil.getResIdID("ret1"), ret1Intent);

				// A fresh panel starts with no level highlighted.
				for (int i = 0; i < brightBtnsBg.length; i++) {
					remoteView.setViewVisibility(brightBtnsBg[i], View.GONE);
				}
				if (curTheme == ThemeColor.THEME_COLOR_BLACK) {
					remoteView.setImageViewResource(retID, EUExUtil.getResDrawableID("plugin_uexskywidget_cancel_logo_white"));
				} else {
					remoteView.setImageViewResource(retID, EUExUtil.getResDrawableID("plugin_uexskywidget_cancel_logo_white"));
				}
			} else {
				remoteView.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
			}
		} else {
			remoteView.setViewVisibility(EUExUtil.getResIdID("btn_linear_1"), View.VISIBLE);
			remoteView.setViewVisibility(EUExUtil.getResIdID("bright_linear_1"), View.GONE);
		}

	}

	/**
	 * 点击标题栏跳转图标 打开APP
	 * 
	 * @param context
	 * @param appID
	 * @param remoteView
	 */
	private void initConfigBtn(Context context, int appID, RemoteViews remoteView) {
		WidgetBtn btn = markDoubleClick.get(appID);
		if (btn != null) {
			log("@@@@appID:" + appID + " markDoubleClick keys:" + markDoubleClick.keySet().toString());
			PendingIntent pengdingIntent = getPendingIntent(context, btn.getBtnID(), BTN_CONFIG_ACTION, appID, null, null);
			remoteView.setOnClickPendingIntent(gotoApp, pengdingIntent);
		} else {
			PendingIntent pengdingIntent = getPendingIntent(context, APPID_NONE, BTN_CONFIG_ACTION, appID, null, null);
			remoteView.setOnClickPendingIntent(gotoApp, pengdingIntent);
		}
	}

	/**
	 * 绑定切换家庭按钮点击事件
	 * 
	 * @param context
	 * @param appID
	 * @param remoteView
	 */
	private void initSwitchBtn(Context context, int appID, RemoteViews remoteView) {
		PendingIntent pengdingIntent = getPendingIntent(context, APPID_NONE, HOME_SWITCH_ACTION, appID, null, null);
		remoteView.setOnClickPendingIntent(switchHome, pengdingIntent);
	}

	// Shows the brightness hint in place of the buttons only when a brightness-capable button
	// exists and ConfigTool says the widget was not used yet. The tip type is set before showBusy
	// so the confirm click carries type 1.
	private void initTipBtn(Context context, int appID, RemoteViews remoteView, boolean isDefaultTip) {
		boolean isFirstUseWidget = false;
		if (isDefaultTip) {
			ConfigTool ct = ConfigTool.getInstance();
			isFirstUseWidget = ct.isFirstUseWidget(context);
			if (isFirstUseWidget) {
				log("isFirstUseWidget showBusy");
				curTipType = TIP_TYPE_USE_BRIGHT;
				// Passing remoteView makes showBusy edit the view being built instead of pushing
				// the cached one.
				showBusy(context, appID, false, true, doubleClickBrightTip, remoteView);
			}
		}
	}

	/*
	 * 标题栏显示当前家庭名及应用图标
	 */
	private void initHomeName(Context context, int appID, RemoteViews remoteView) {
		HomeMgr hm = HomeMgr.getInstance();
		HomeInfo hi = hm.loadCurHome(context);
		if (hi != null) {
			remoteView.setTextViewText(titleID, hi.getHomeName());
		} else {
			remoteView.setTextViewText(titleID, "");
		}
		
		Bitmap bitmap = ConfigTool.getInstance().getAppIconBitmap(context);
		if (bitmap != null) {
			remoteView.setImageViewBitmap(logoID, bitmap);
		}
	}

	/**
	 * 负责监听不同的事件响应，并执行特定操作。 action用于区分不同的操作，buttonId用于区分哪个WidgetItem
	 * 1.设置pendingIntent
	 * 
	 * @param context
	 * @param buttonId
	 * @param action
	 * @param appID
	 * @param userID
	 * @param homeID
	 * @return
	 */

	private static PendingIntent getPendingIntent(Context context, int buttonId, String action, int appID, String userID,
			String homeID) {
		Intent intent = new Intent(context, ActiveService.class);
		intent.setAction(action);
		log("@@@ qjp widget buttonId:" + buttonId + " action:" + action + " appID:" + appID);
		intent.putExtra("pkgName", context.getPackageName());
		if (homeID != null) {
			intent.putExtra("homeID", homeID);
		}
		if (userID != null) {
			intent.putExtra("userID", userID);
		}
		intent.putExtra("buttonId", buttonId);
		intent.putExtra("action", action);
		intent.putExtra("appID", appID);
		// 设置Data为buttonId和appID，区分同一手机上的多个 widget
		intent.setData(Uri.parse("custom:" + buttonId + "_" + appID));
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void prtSet(boolean isUpdate) {

		if (isDebug) {
			if (isUpdate) {
				Log.i(TAG, " @@@@ update widget @@@@@");
			} else {
				Log.i(TAG, " @@@@ remove widget @@@@@");
			}
			Log.i(TAG, " idsSet:" + idsSet.toString());
			Log.i(TAG, " jobList:" + jobList.keySet().toString());
			Log.i(TAG, " allWidgets:" + allWidgets.keySet().toString());
			Log.i(TAG, " markDoubleClick:" + markDoubleClick.keySet().toString());
		}
	}

	private static void log(String msg) {
		if (isDebug) {
			Log.i(TAG, msg);
		}
	}

	/**
	 * 显示提示
	 * 
	 * @param context
	 * @param tip
	 */
	private static void showToast(Context context, String tip) {
		// Null or empty tips show no toast, for example OP_SUCCESS with no widget config.
		if (tip != null && !tip.equals("")) {
			CustomToast.showToast(context, tip, 3000);
		}
	}

	/**
	 * 任务执行回调
	 */
	static class TaskCallback implements ITaskCallback {

		@Override
		public void onExecPrepare(Context context, int appID, WidgetBtn btn) {
			log("@@@ onExecPrepare appID:" + appID + " btn:" + btn.getBtnID());
			showBusy(context, appID, true, false, "", null);
		}

		@Override
		public void onExecResult(Context context, int appID, WidgetBtn btn, boolean isSuccess,
				HttpRequestResult requestResult) {
			String tip = "";
			ConfigTool ct = ConfigTool.getInstance();
			// Success and generic failure texts come from the user's widget config. The other
			// outcomes use fixed string resources.
			WidgetConfig widgetCfg = ct.getWidgetCfg(context, btn.getUserID());
			switch (requestResult) {

			case OP_SUCCESS:
				if (widgetCfg != null) {
					tip = widgetCfg.getSuccessTip();
				}
				break;
			case OP_NETWORK_ERROR:
				tip = EUExUtil.getString("uex_sky_widget_network_error");
				break;
			case OP_INVALID_SESSIONTOKEN:
				tip = EUExUtil.getString("uex_sky_widget_login");
				break;
			case OP_DEVICE_OFFLINE:
				tip = EUExUtil.getString("uex_sky_widget_device_offline");
				break;
			case OP_BRIDGE_OFFLINE:
				tip = EUExUtil.getString("uex_sky_widget_bridge_offline");
				break;
			case OP_OTHER_ERROR:
				if (widgetCfg != null) {
					tip = widgetCfg.getFailTip();
				}
				break;
			}
			
			log("@@@ onExecResult appID:" + appID + " btnID:" + btn.getBtnID() + " tip:" + tip);
			// The finished button leaves the head of the queue before the next doJob, so the next
			// entry becomes index 0.
			removeJob(appID, btn);
			// An expired session stops the chain: any other queued jobs stay in jobList, and the
			// login tip is shown as type 2, which opens the app when confirmed.
			if (requestResult == HttpRequestResult.OP_INVALID_SESSIONTOKEN) {
				curTipType = TIP_TYPE_LOGIN_TIMEOUT;
				markDoubleClick.remove(appID);
				lastClickWidgetBtn = null;
				showBusy(context, appID, false, true, tip, null);
				return;
			}
			
			
			showToast(context, tip);
			curTipType = TIP_TYPE_NORMAL;
			// When no job is left, the widget goes back to normal and brightness mode is dropped 3
			// seconds later. The countdown is restarted so the panel stays open briefly after the
			// last level runs.
			boolean isContinue = doJob(context, appID);
			if (!isContinue) {
				showBusy(context, appID, false, false, "", null);
				mHandler.removeCallbacks(cancelBrightRunable);
				cancelBrightRunable.setContextAndAppID(context, appID);
				mHandler.postDelayed(cancelBrightRunable, CANCEL_BRIGHT_DELAY);
			}
		}

		@Override
		public void onExecTimeout(Context context, int appID, WidgetBtn btn) {
			showBusy(context, appID, false, false, "", null);
		}

	}

	// Starts the engine activity by explicit package and class name. FLAG_ACTIVITY_NEW_TASK is
	// needed because callers pass a receiver or service context, not an activity.
	public static void openMainActivity(Context ctx) {

		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setClass(ctx, EBrowserActivity.class);

		// setComponent replaces the class set just above, so this name decides which activity
		// starts.
		mainIntent.setComponent(new ComponentName(ctx.getApplicationInfo().packageName, "org.zywx.wbpalmstar.engine.EBrowserActivity"));
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(mainIntent);

	}

}
