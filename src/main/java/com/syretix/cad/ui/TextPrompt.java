package com.syretix.cad.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import java.util.function.Consumer;

/**
 * A dialog that asks for one line of text and hands it on when the user confirms.
 */
public class TextPrompt
{
	public static void show(Context context, int title, String text, final Consumer<String> done)
	{
		final EditText edit = new EditText(context);
		edit.setText(text);
		new AlertDialog.Builder(context).setTitle(title).setView(edit)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> done.accept(edit.getText().toString()))
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
