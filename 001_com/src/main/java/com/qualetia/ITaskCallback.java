package com.qualetia;

import android.content.Context;

/**
 * Lifecycle hooks for a widget job; nJobType takes the HttpRequest JOB_TYPE_ constants.
 */
public interface ITaskCallback {
	
	public void onExecPrepare(Context context, int nJobType, WidgetBtn curBtn);
	public void onExecResult(Context context, int nJobType, WidgetBtn curBtn, boolean bResult, HttpRequestResult result);						
	public void onExecTimeout(Context context, int nJobType, WidgetBtn curBtn);
	
}
