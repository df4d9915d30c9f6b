// Stand-in for the host engine's web view: loadUrl is how a plug-in's callback reaches the page,
// and this one prints each script instead of running it.
package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

	public EBrowserView(Context context) {
		super(context);
	}

	@Override
	public void loadUrl(String url) {
		System.out.println("js: " + url);
	}
}
