/*
 * Plugin helpers for a store and for installed apps. openMarketForApp opens an app's store details
 * page, optionally in a chosen store client. isAppInstalled checks for a package by scanning the
 * installed-package list. browserDownloadApp opens a URL only if some app can handle it.
 */
package com.pelletia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExSkyMarket extends EUExBase {
	public final static String tag = "uexSkyMarket";
	private final static int BYTE_SIZE_FLAG = 1;
	private final static int BYTE_SIZE_DATA = 16;

	public EUExSkyMarket(Context context, EBrowserView inParent) {
		super(context, inParent);
	}

	public void openMarketForApp(String[] parm) {
		// Exactly two arguments are required, and an empty app ID does nothing.
		if (null != parm && parm.length == 2) {
			String packageName = parm[0];
			String appId = parm[1];
			try {
				if (TextUtils.isEmpty(appId)) {
					return;
				}
				Uri uri = Uri.parse("market://details?id=" + appId);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// If the chosen store package cannot handle the intent, startActivity throws, and
				// the catch below only prints the error.
				if (!TextUtils.isEmpty(packageName)) {
					// 指定打开的市场客户端
					intent.setPackage(packageName);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isAppInstalled(String[] parm) {
		boolean isInstalled = false;
		if (null != parm && parm.length == 1) {
			String packageName = parm[0];
			// 获取所有已安装程序的包信息
			List<PackageInfo> pinfo = mContext.getPackageManager()
					.getInstalledPackages(0);
			// The match is exact and case-sensitive. A wrong argument count or a null package list
			// returns false.
			if (null != pinfo) {
				// 用于存储所有已安装程序的包名
				List<String> appPackageNames = new ArrayList<String>();
				for (int i = 0; i < pinfo.size(); i++) {
					String packName = pinfo.get(i).packageName;
					appPackageNames.add(packName);
				}
				for (int j = 0; j < appPackageNames.size(); j++) {
					if (packageName.equals(appPackageNames.get(j))) {
						isInstalled = true;
						break;
					}
				}
			}
		}
		return isInstalled;
	}

	public boolean browserDownloadApp(String[] parm) {
		boolean isOpenForBrower = false;
		if (null != parm && parm.length == 1) {
			String url = parm[0];
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri org_url = Uri.parse(url);
			intent.setData(org_url);
			// 查看是否存在浏览器
			if (intent.resolveActivity(mContext.getPackageManager()) != null) {
				startActivity(intent);
				isOpenForBrower = true;
			}
		}
		return isOpenForBrower;
	}

	public void log(String[] parm) {
		if (null != parm && parm.length > 0) {
			Log.i(tag, parm[0]);
		}
	}

	@Override
	protected boolean clean() {
		return false;
	}
}
