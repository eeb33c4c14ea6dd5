/*
 * Keeps process-wide state reachable through the static getInstance: onCreate stores the instance
 * and builds the progress notifier and a file cache in the cache directory's "files" folder. It
 * also registers a lifecycle callback that records which activity is in the foreground.
 * getInstance returns null until onCreate has run, so other code relies on Application.onCreate
 * running before any activity starts.
 */
package com.syretix.cad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.syretix.cad.gdrive.FileCache;
import com.syretix.cad.ui.ProgressNotifier;

import java.io.File;

/**
 * The application: the shared temp folder, file cache and progress notifier, and the resumed
 * activity. There is no analytics service here, so events and purchase checks go to the log.
 */
public class GnaCADApplication extends Application
{
	/**
	 * Set once in onCreate; Android creates a single Application object per process, so this is
	 * that object.
	 */
	private static GnaCADApplication instance;

	private Activity currentActivity;
	private ProgressNotifier progressNotifier;
	private FileCache fileCache;

	public static GnaCADApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		progressNotifier = new ProgressNotifier();
		fileCache = new FileCache(new File(getCacheDir(), "files"));
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityResumed(Activity activity)
			{
				// Every resume overwrites the record, so it always names the activity resumed most
				// recently.
				currentActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
				// Compared by identity, so a late pause from an activity that is no longer
				// recorded leaves the newer activity in place.
				if (currentActivity == activity)
					currentActivity = null;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
			}
		});
	}

	public File getTempDirectory()
	{
		// mkdirs runs on every call and does nothing when the folder already exists, so the folder
		// is there even if the system cleared the cache directory since the last call.
		File dir = new File(getCacheDir(), "temp");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Null between one activity's pause and the next resume, and whenever no activity is in the
	 * foreground.
	 */
	public Activity getCurrentActivity()
	{
		return currentActivity;
	}

	public ProgressNotifier getProgressNotifier()
	{
		return progressNotifier;
	}

	public FileCache getFileCache()
	{
		return fileCache;
	}

	public void logEvent(String name)
	{
		Log.i("GnaCAD", "event " + name);
	}

	public void reportQosResult(String result, String data, String signature)
	{
		Log.i("GnaCAD", "qos " + result + " " + data);
	}
}
