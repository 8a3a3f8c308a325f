package com.ralvedex.maha;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * A list screen's handler callback. The screens send it no message, so it handles none.
 */
public class ActivityCallback implements Handler.Callback {
	public ActivityCallback(Activity owner) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
