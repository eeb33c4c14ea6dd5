package com.syretix.cad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.syretix.cad.gx.GeColor;

/**
 * Picks one of the ACI colours 1..255 from a single-choice list; each row shows its colour.
 */
public class ColorPickerDialog
{
	public interface ColorPickerListener
	{
		void onColorSelected(GeColor color);
	}

	/**
	 * @param showNumbers rows show the ACI number beside the swatch
	 * @param cancelable the dialog has a Cancel button and closes on Back
	 */
	public static void show(Activity activity, String title, GeColor initial, boolean showNumbers, boolean cancelable, final ColorPickerListener listener)
	{
		int size = (int) (24 * activity.getResources().getDisplayMetrics().density);
		CharSequence[] rows = new CharSequence[255];
		for (int aci = 1; aci <= 255; aci++)
		{
			int rgb = GeColor.fromAci(aci).getRgb();
			// ACI 7 is white on a dark background and black on a light one.
			Drawable swatch = new SwatchDrawable(rgb, aci == 7 ? 0xff000000 : rgb);
			swatch.setBounds(0, 0, size, size);

			SpannableString row = new SpannableString(showNumbers ? "  " + aci : " ");
			row.setSpan(new ImageSpan(swatch), 0, 1, 0);
			rows[aci - 1] = row;
		}

		int checked = initial != null && initial.isAci() && initial.aci() >= 1 && initial.aci() <= 255 ? initial.aci() - 1 : -1;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setCancelable(cancelable).setSingleChoiceItems(rows, checked, (dialog, which) ->
		{
			dialog.dismiss();
			listener.onColorSelected(GeColor.fromAci(which + 1));
		});
		if (cancelable)
			builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
}
