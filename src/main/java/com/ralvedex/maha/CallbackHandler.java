package com.ralvedex.maha;

import android.os.Handler;

/**
 * A list screen's message handler; its callback decides what a message does.
 */
public class CallbackHandler extends Handler {
	public CallbackHandler(Handler.Callback cb) {
		super(cb);
	}
}
