package com.ralvedex.maha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0 of every screen: the About dialog that the common About item shows.
 */
public final class DialogFactory
{
	private DialogFactory()
	{
	}

	static Dialog create(Activity a)
	{
		return new AlertDialog.Builder(a)
			.setTitle(R.string.app_name)
			.setMessage(R.string.about_text)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
