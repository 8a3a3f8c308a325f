/*
 * Redraws a list screen on each ListUpdater tick by notifying its adapter, and skips a screen that
 * has no adapter yet.
 */
package com.ralvedex.maha;

import android.app.ListActivity;
import android.widget.BaseAdapter;

/**
 * A list screen's ListUpdater tick: redraws the list.
 */
public class ListUpdaterCallback implements ListUpdater.Callback {
	private final ListActivity owner;

	public ListUpdaterCallback(ListActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onUpdate() {
		BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
