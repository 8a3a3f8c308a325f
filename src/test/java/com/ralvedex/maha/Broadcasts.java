package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the broadcasts a test listens to, and waits for one through the host.
 */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<Intent>();

	static Broadcasts listen(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Broadcasts broadcasts = new Broadcasts();
		context.registerReceiver(broadcasts, filter, Context.RECEIVER_NOT_EXPORTED);
		return broadcasts;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** The first broadcast of the action whose extra key holds value (any, when key is null). */
	Intent find(String action, String key, Object value) {
		for (Intent intent : received) {
			if (intent.getAction().equals(action) && (key == null || value.equals(intent.getExtras().get(key)))) {
				return intent;
			}
		}
		return null;
	}

	Intent await(final String action, final String key, final Object value) {
		Host.await(() -> find(action, key, value) != null, 10000);
		return find(action, key, value);
	}
}
