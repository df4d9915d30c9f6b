package com.mivato;

import android.os.Handler;

/**
 * One-shot timer: an empty message reaches the handler after the delay unless cancel() comes
 * first. The handler SkBtDevice passes acts on any message, so the what is only this timer's
 * own code, which cancel() removes again. cancel() may be called from any thread.
 */
class ELBtTimer {
	private static final int MSG_TIMEOUT = 0;
	private Handler handler;

	ELBtTimer(Handler h, int ms) {
		handler = h;
		handler.sendEmptyMessageDelayed(MSG_TIMEOUT, ms);
	}

	void cancel() {
		// Removes every what-0 message on this handler, including ones queued by other timers that
		// share it.
		handler.removeMessages(MSG_TIMEOUT);
	}
}
