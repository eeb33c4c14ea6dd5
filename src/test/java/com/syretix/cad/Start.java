/*
 * Runs MainActivity under Robolectric on one drawing file and prints a plain-text picture of its
 * layer palette, its block palette and the dialog that the upgrade menu item opens. run registers
 * BillingServiceStandIn with BillingStore, builds the activity and then opens each palette through
 * show. show lays out the content fragment's view at a fixed size and passes it to describe.
 * describe walks the view tree recursively, turning each text, image and coloured leaf into a
 * short token and starting a new line at list rows.
 */
package com.syretix.cad;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.sheng.gna.cad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The start command (see README): the host's part. It runs the launcher activity under
 * Robolectric on the drawing given by -Ddrawing, with the billing stand-in as the store, and
 * prints what the screen shows: the layers, the blocks and the upgrade offer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run()
	{
		// The store is registered before buildActivity(...).setup() runs, so it is already in
		// place during the activity's creation callbacks.
		BillingStore.register(RuntimeEnvironment.getApplication(), new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
		// Without -Ddrawing the sample drawing under stubs/drawings is used. The path is relative
		// to the working directory of the run.
		File drawing = new File(System.getProperty("drawing", "stubs/drawings/sample.gcd"));
		// setup() carries the activity through create, start and resume. The drawing arrives as an
		// ACTION_VIEW intent carrying a file URI.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(drawing))).setup().get();
		System.out.println("Drawing " + drawing);
		show(activity, R.id.palette_layers);
		show(activity, R.id.palette_blocks);
		// The upgrade item is clicked like the palettes. The dialog it opens is read back as the
		// shadow's latest AlertDialog, so this relies on the click showing one.
		shadowOf(activity).clickMenuItem(R.id.upgrade);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Upgrade offer: " + shadowOf(offer).getTitle() + ": " + shadowOf(offer).getMessage());
	}

	/**
	 * Opens one palette through its menu item and prints its content view, with the leading
	 * newline that describe adds for the root trimmed away.
	 */
	private static void show(MainActivity activity, int palette)
	{
		shadowOf(activity).clickMenuItem(palette);
		// Idling runs the main-thread work posted by the menu click before the content fragment is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
		// A ListView creates no child rows until it is measured and laid out. The fixed 480 by
		// 4000 pixel size gives room for many rows to be built and described.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
		// A second idle runs any work posted during the layout pass before the tree is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(describe(root).trim());
	}

	/** One line a list row; texts as shown, icons by resource name, colour swatches in hex. */
	private static String describe(View view)
	{
		// A TextView ends the walk for its branch. Bold type prints as " (current)" and the gray
		// text colour as " (frozen)", so a bold, gray label "0" becomes "0 (current) (frozen) ".
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			Typeface typeface = text.getTypeface();
			return text.getText() + (typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0 ? " (current)" : "")
					+ (text.getCurrentTextColor() == view.getResources().getColor(R.color.text_gray_color) ? " (frozen)" : "") + " ";
		}
		if (view instanceof ImageView)
		{
			ImageView image = (ImageView) view;
			if (image.getDrawable() == null)
				return "";
			// getCreatedFromResId gives the resource the drawable was loaded from. When it is 0 or
			// less, the image is described by its intrinsic width instead, such as "64px preview
			// ".
			int id = shadowOf(image.getDrawable()).getCreatedFromResId();
			return (id > 0 ? view.getResources().getResourceEntryName(id) : image.getDrawable().getIntrinsicWidth() + "px preview") + " ";
		}
		StringBuilder out = new StringBuilder();
		// Only leaf views report a background. A ColorDrawable is masked to its RGB bits, so
		// 0xffff0000 prints as "#FF0000 ". Any other background prints as "white/black ".
		if (view.getBackground() instanceof ColorDrawable && !(view instanceof ViewGroup))
			out.append(String.format("#%06X ", ((ColorDrawable) view.getBackground()).getColor() & 0xffffff));
		else if (view.getBackground() != null && !(view instanceof ViewGroup))
			out.append("white/black ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(describe(((ViewGroup) view).getChildAt(i)));
		// A newline goes before a ListView, before each of its direct children and before a view
		// with no parent, so every list row starts its own line.
		return view instanceof ListView || view.getParent() instanceof ListView || view.getParent() == null ? "\n" + out : out.toString();
	}
}
