/*
 * Drives a horizontal progress dialog for a long transfer. start clears the cancel flag and builds
 * a new dialog on the UI thread, replacing any old one. update throws OperationCanceledException
 * once cancel has run, and otherwise posts the progress. finish dismisses the dialog. The dialog
 * field is touched only from UI-thread runnables.
 */
package com.syretix.cad.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.syretix.cad.GnaCADApplication;
import com.syretix.cad.gx.OperationCanceledException;

/**
 * Shows the progress of a long transfer in a dialog on the current activity, with a Cancel
 * button. Calls may come from any thread; the dialog is handled on the UI thread.
 */
public class ProgressNotifier
{
	private ProgressDialog dialog;
	/**
	 * Volatile because the Cancel button sets it on the UI thread while update reads it on the
	 * caller's thread.
	 */
	private volatile boolean cancelled;

	public void start(final String title, final long max, int kind, final String name)
	{
		cancelled = false;
		final Activity activity = GnaCADApplication.getInstance().getCurrentActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dismiss();
				dialog = new ProgressDialog(activity);
				dialog.setTitle(title);
				dialog.setMessage(name);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMax((int) max);
				// Back does not close the dialog; only the Cancel button sets the flag.
				dialog.setCancelable(false);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						cancel();
					}
				});
				dialog.show();
			}
		});
	}

	public void update(final int percent, final String text, String detail) throws OperationCanceledException
	{
		// Checked before any UI work, so the first update after Cancel stops the caller, even when
		// there is no activity.
		if (cancelled)
			throw new OperationCanceledException();
		final Activity activity = GnaCADApplication.getInstance().getCurrentActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (dialog != null)
					{
						dialog.setProgress(percent);
						dialog.setMessage(text);
					}
				}
			});
	}

	public void cancel()
	{
		cancelled = true;
	}

	public void finish()
	{
		final Activity activity = GnaCADApplication.getInstance().getCurrentActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dismiss();
				}
			});
	}

	private void dismiss()
	{
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}
}
