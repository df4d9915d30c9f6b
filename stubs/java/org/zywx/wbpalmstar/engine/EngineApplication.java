// Stand-in for the host engine's application: it gives EUExUtil the app's context before any
// widget provider is built, as the engine does at start.
package org.zywx.wbpalmstar.engine;

import android.app.Application;
import android.content.Context;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class EngineApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		EUExUtil.init(this);
	}
}
