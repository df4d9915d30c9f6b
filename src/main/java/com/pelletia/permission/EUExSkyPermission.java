/*
 * Bridges JavaScript permission calls to Android permissions. checkPermission sorts each
 * permission in a JSON array string into allowed, denied and not-ask-again lists and reports them
 * at once. requestPermission registers this object as the activity's permission listener and asks
 * the system, whose answer arrives in onRequestPermissionsResult. Both paths report through
 * doCallback to one JavaScript function, passing three JSON arrays and the SDK level. A static
 * euExBase picks which instance delivers callbacks, and the static allowed list is shared between
 * check and request results.
 */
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
    public EUExSkyPermission(Context context, EBrowserView inParent) {
        super(context, inParent);
        // The first instance constructed becomes the static callback target; later instances take
        // over only when they call requestPermission or checkPermission.
        if (euExBase == null) {
            euExBase = this;
        }
    }
    public static final String TAG = "uexSkyPermission";

    private static EUExBase euExBase = null;
    @Override
    protected boolean clean() {
        // Only the instance that currently holds the static target clears it, so cleaning any
        // other instance leaves callbacks routed as before.
        if (euExBase == this) {
            euExBase = null;
        }
        return false;
    }

    private static final int REQUEST_CODE = 0; // 权限申请码

    private static List<String> g_AllowPermissions = new ArrayList<String>(); //已授权的权限
    private static final String permission_cb = TAG + ".permissionCb";
    /**
     * Calls the JavaScript function func with args if it exists, otherwise logs to the console.
     * The permission callback receives jsonString(allowPermissions), jsonString(denyPermissions),
     * jsonString(notAskAgainPermissions) and the SDK version integer.
     */
    private void doCallback(String func, String args) {
        // Once clean has cleared the target, results are dropped without any message.
        if (euExBase != null) {
            // args is inserted verbatim, so callers quote their own string arguments, as the
            // permission results do with single quotes around each JSON array.
            String function = "javascript:if(" + func + "){" + func + "(" + args + ");}else{console.log('function " + func + " not found.')}";
            euExBase.onCallback(function);
        }
    }

    /**
     * 请求权限
     */
    public void requestPermission(String[] string) {
        if(string!=null&&string.length>0) {
            // Makes this instance the callback target, so the asynchronous result is delivered
            // through the instance that asked.
            euExBase = this;
            String arrStr = string[0];
            List<String> permissions = new ArrayList<String>();
            // A malformed string fails in the JSONArray constructor before anything is added, so
            // the list stays empty and nothing is requested.
            try {
                JSONArray jarray = new JSONArray(arrStr);
                for (int i = 0; i < jarray.length(); i++) {
                    permissions.add(jarray.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // mContext must be an EBrowserActivity, and the listener is set before the request so
            // the answer reaches onRequestPermissionsResult; for example
            // '["android.permission.CAMERA"]' requests one permission with code 0.
            if (permissions.size() > 0) {
                ((EBrowserActivity) mContext).setPermissionListener(this);

            ActivityCompat.requestPermissions((Activity) mContext,
                    permissions.toArray(new String[permissions.size()]),
                    REQUEST_CODE);
        }
    }
    }

    public void gotoAppInfo(String[] strings) {
        // Opens the system's details page for this package, where the user can grant permissions
        // previously marked not to ask again.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results with any other request code go to the base class.
        if (requestCode == REQUEST_CODE) {
            List<String> denyPermissions = new ArrayList<String>();
            // Not a fresh list: granted permissions are appended to the static list that
            // checkPermission last filled, so the callback reports those earlier grants too.
            // Calling requestPermission without a prior checkPermission keeps growing this list
            // across calls (each permission once).
            List<String> allowPermissions = g_AllowPermissions;
            List<String> notAskAgainPermissions = new ArrayList<String>();
            // An empty grantResults skips classification, and only the accumulated allowed list is
            // reported.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (!allowPermissions.contains(permissions[i])) {
                            allowPermissions.add(permissions[i]);
                        }
                    } else {
                        denyPermissions.add(permissions[i]);
                    }
                }

                if (denyPermissions.size() != 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        // The indexOf filter keeps granted permissions, which also return false
                        // here, out of the not-ask-again list.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, permissions[i])) {
                            // 被拒绝授权，且勾选了不再提示时，会自动进入onRequestPermissionsResult，此时shouldShowRequestPermission为false
                            if (denyPermissions.indexOf(permissions[i]) >= 0) {
                                notAskAgainPermissions.add(permissions[i]);
                            }
                        }
                    }
                }
            }


            // Each JSON array is passed as a single-quoted JavaScript string, followed by the SDK
            // level as a number.
            doCallback(permission_cb, "'" + getJsonString(allowPermissions) + "','" + getJsonString(denyPermissions) + "','" + getJsonString(notAskAgainPermissions) + "'," + Build.VERSION.SDK_INT);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private String getJsonString(List<String> array) {
        // Null or empty input yields "[]" directly, with no escaping pass.
        if (array == null || array.size() == 0) {
            return "[]";
        } else {
            String json = new JSONArray(array).toString();
            StringBuilder ret = new StringBuilder(json.length());
            for (int i = 0; i < json.length(); i++) {
                char c = json.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || ".,_[]\"".indexOf(c) >= 0) {
                    ret.append(c);
                } else {
                    ret.append(String.format("\\u%04x", (int) c));
                }
            }
            return ret.toString();
        }
    }

    /**
     * 检查权限
     */
    public void checkPermission(String[] string) {
        if(string!=null&&string.length>0) {
            // Makes this instance the callback target for the immediate report.
            euExBase = this;
            String arrStr = string[0];
            List<String> permissions = new ArrayList<String>();
            try {
            JSONArray jarray = new JSONArray(arrStr);
            for (int i = 0; i < jarray.length(); i++) {
                permissions.add(jarray.optString(i));
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            string = permissions.toArray(new String[permissions.size()]);
            List<String> notAskAgainPermissions = new ArrayList<String>();
            // Clears the shared list so this check reports only its own grants, and a later
            // request result starts from them.
            g_AllowPermissions.clear();
            List<String> denyPermissions = new ArrayList<String>();


        // From API 23 on, grants are checked at runtime. A denied permission with no rationale to
        // show is reported both as denied and as not-ask-again, which also matches a permission
        // that has never been requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // SDK >= 23
            for (int i = 0; i < string.length; i++) {
                if (ActivityCompat.checkSelfPermission(mContext, string[i]) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, string[i])) {
                        //用户拒绝过这个权限了，跳转到设置页自己打开
                        notAskAgainPermissions.add(string[i]);
                        denyPermissions.add(string[i]);
                    }
                    else {
                        denyPermissions.add(string[i]);
                    }
                } else {
                    //用户授权过这个权限
                    g_AllowPermissions.add(string[i]);
                }
            }
            doCallback(permission_cb, "'" + getJsonString(g_AllowPermissions) + "','" + getJsonString(denyPermissions) +"','" + getJsonString(notAskAgainPermissions) + "'," + Build.VERSION.SDK_INT);
            return;
        }
        // Below API 23 the package manager's answer is final, so the not-ask-again argument is
        // always "[]".
        final PackageManager pm = mContext.getPackageManager();
        for (int i = 0; i < string.length; i++) {
            if (pm.checkPermission(string[i], mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                g_AllowPermissions.add(string[i]);
            } else {
                denyPermissions.add(string[i]);
            }
        }
        doCallback(permission_cb, "'" + getJsonString(g_AllowPermissions) + "','" + getJsonString(denyPermissions) +"','" + "[]" + "'," + Build.VERSION.SDK_INT);

    }
    }
}
