package com.qualetia;

import android.content.Context;

/**
 * Lifecycle hooks for a widget job; appID is the widget that runs it.
 */
public interface ITaskCallback {
	
	public void onExecPrepare(Context context, int appID, WidgetBtn curBtn);
	public void onExecResult(Context context, int appID, WidgetBtn curBtn, boolean bResult, HttpRequestResult result);						
	public void onExecTimeout(Context context, int appID, WidgetBtn curBtn);
	
}
