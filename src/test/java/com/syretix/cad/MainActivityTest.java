/*
 * Opens drawings in MainActivity through VIEW intents and checks the layer names shown by the
 * content fragment and the engine variable CDOC. Also checks the toast shown for a file that
 * cannot be opened.
 */
package com.syretix.cad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.syretix.cad.gx.jdroid;
import com.syretix.cad.palette.EntityItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private static Intent open(File file)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	private static String names(MainActivity activity)
	{
		// Runs the posted list refresh before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The content fragment's view is the list built by EntityListFragment, whose items are
		// EntityItems.
		ListView list = (ListView) activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			names.append(((EntityItem) list.getItemAtPosition(i)).name).append(' ');
		return names.toString().trim();
	}

	@Test
	public void startShowsDrawingAndNewIntentReplacesIt() throws Exception
	{
		File sample = new File("stubs/drawings/sample.gcd");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open(sample)).setup();
		assertEquals("0 Walls Doors Furniture Electrical Notes", names(controller.get()));
		assertEquals(sample.getAbsolutePath(), jdroid.call("getvar", new Object[] { "CDOC" })[0]);

		File other = File.createTempFile("other", ".gcd");
		// A minimal tab-separated drawing with layers 0 and Site, where Site is current. The
		// expected names are "0 Site".
		Files.writeString(other.toPath(), "tilemode\t1\nlayer\t0\t7\t-\t\nlayer\tSite\t3\t-\t\ncurrent\tSite\n");
		// The new intent arrives while paused, and onResume reloads the list from the newly opened
		// drawing.
		controller.pause().newIntent(open(other)).resume();
		assertEquals("0 Site", names(controller.get()));
		assertEquals(other.getAbsolutePath(), jdroid.call("getvar", new Object[] { "CDOC" })[0]);
	}

	@Test
	public void unreadableDrawingIsReported()
	{
		File missing = new File("missing.gcd");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, open(missing)).setup().get();
		// The toast carries the absolute path of the missing file.
		assertEquals(activity.getString(com.sheng.gna.cad.R.string.open_failed, missing.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
	}
}
