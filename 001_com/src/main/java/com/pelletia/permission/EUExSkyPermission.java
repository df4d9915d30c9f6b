package com.pelletia.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExSkyPermission extends EUExBase {

    public static final String TAG = "uexSkyPermission";
    private static EUExBase euExBase;
    private static final String permission_cb = TAG + ".permissionCb";

    public EUExSkyPermission(Context context, EBrowserView eBrowserView) {
        super(context, eBrowserView);
        if (euExBase == null)
            euExBase = this;
    }

    private void doCallback(String function, String param) {
        if (euExBase != null) {
            String js = "javascript:" + "if(" + function + "){"
                    + function + "(" + param + ");}else{console.log('function " + function
                    + " not found.')}";
            euExBase.onCallback(js);
        }
    }

    @Override
    protected boolean clean() {
        return false;
    }

    private static final int REQUEST_CODE = 0;
    private static List<String> g_AllowPermissions = new ArrayList<String>(); //已授权的权限

    /**
     * 请求权限
     */
    public void requestPermission(String[] params) {
        if (params != null && params.length > 0) {
            euExBase = this;
            String json = params[0];
            List<String> permissionList = new ArrayList<String>();
            JSONArray jsonArr;
            try {
                jsonArr = new JSONArray(json);
                for (int i = 0; i < jsonArr.length(); i++) {
                    permissionList.add(jsonArr.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (permissionList.size() > 0) {
                ((EBrowserActivity) mContext).setPermissionListener(this);
                ActivityCompat.requestPermissions(((Activity) mContext),
                        (String[]) permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE);
            }
        }
    }

    public void gotoAppInfo(String[] params) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            List<String> denyList = new ArrayList<String>();
            List<String> allowList = g_AllowPermissions;
            List<String> deniedList = new ArrayList<String>();
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allowList.add(permissions[i]);
                    } else {
                        denyList.add(permissions[i]);
                    }
                }
                if (denyList.size() != 0) {
                    for (int k = 0; k < permissions.length; k++) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(((Activity) mContext), permissions[k]) && denyList.indexOf(permissions[k]) >= 0) {
                            deniedList.add(permissions[k]);
                        }
                    }
                }
            }
            //给出回调给html 用户同意的权限和拒绝的权限
            String param = "'" + getJsonString(allowList) + "','" + getJsonString(denyList) + "','" + getJsonString(deniedList) + "',"
                    + Build.VERSION.SDK_INT;
            doCallback(permission_cb, param);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private String getJsonString(List<String> list) {
        if (list == null || list.size() == 0) {
            return "[]";
        }
        String result = "[";
        for (int i = 0; i < list.size(); i++) {
            result += "\"" + list.get(i) + "\"";
            if (i != list.size() - 1) {
                result += ",";
            } else {
                result += "]";
            }
        }
        return result;
    }

    /**
     * 检查权限
     */
    public void checkPermission(String[] params) {
        if (params != null && params.length > 0) {
            euExBase = this;
            String json = params[0];
            List<String> permissionList = new ArrayList<String>();
            JSONArray jsonArr;
            try {
                jsonArr = new JSONArray(json);
                for (int i = 0; i < jsonArr.length(); i++) {
                    permissionList.add(jsonArr.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String[] permissionArr = permissionList.toArray(new String[permissionList.size()]);
            List<String> deniedList = new ArrayList<String>();
            g_AllowPermissions.clear();
            List<String> allowList = new ArrayList<String>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < permissionArr.length; i++) {
                    if (ActivityCompat.checkSelfPermission(mContext, permissionArr[i]) != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(((Activity) mContext), permissionArr[i])) {
                            //用户拒绝过这个权限了，跳转到设置页自己打开
                            deniedList.add(permissionArr[i]);
                            allowList.add(permissionArr[i]);
                        } else {
                            //用户拒绝过但可再次弹出对话框申请
                            allowList.add(permissionArr[i]);
                        }
                    } else {
                        //用户授权过这个权限
                        g_AllowPermissions.add(permissionArr[i]);
                    }
                }
                //给出回调给html 用户同意的权限和拒绝的权限
                String param = "'" + getJsonString(g_AllowPermissions) + "','" + getJsonString(allowList) + "','" + getJsonString(deniedList) + "',"
                        + Build.VERSION.SDK_INT;
                doCallback(permission_cb, param);
            } else {
                PackageManager pm = mContext.getPackageManager();
                for (int i = 0; i < permissionArr.length; i++) {
                    if (pm.checkPermission(permissionArr[i], mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        //用户授权过这个权限
                        g_AllowPermissions.add(permissionArr[i]);
                    } else {
                        //未授权这个权限
                        allowList.add(permissionArr[i]);
                    }
                }
                //给出回调给html 用户同意的权限和拒绝的权限
                String param = "'" + getJsonString(g_AllowPermissions) + "','" + getJsonString(allowList) + "','" + getJsonString(deniedList) + "',"
                        + Build.VERSION.SDK_INT;
                doCallback(permission_cb, param);
            }
        }
    }
}
