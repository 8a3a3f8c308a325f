package com.ralvedex.maha;

import android.app.ListActivity;
import android.os.AsyncTask;

/**
 * Once a list screen's cache is loaded, checks off the UI thread that each cached row's file is
 * still there, then redraws the list.
 */
public class CacheLoadTask extends AsyncTask<Void, Void, Void> {
	private final ListActivity owner;

	public CacheLoadTask(ListActivity owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
		if (adapter != null) {
			adapter.refreshCacheState();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
