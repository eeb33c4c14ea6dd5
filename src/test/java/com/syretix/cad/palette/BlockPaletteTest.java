/*
 * Tests the block palette opened from MainActivity on the sample drawing, whose blocks are Chair,
 * door, table and Window. Before each test, start builds the activity, opens the palette and keeps
 * its ListView. The helpers read rows (child 0 a preview image, child 1 the name), drive the row's
 * long-press popup and the rename dialog, and check the drawing through jdroid engine calls.
 */
package com.syretix.cad.palette;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sheng.gna.cad.R;
import com.syretix.cad.MainActivity;
import com.syretix.cad.gx.jdroid;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockPaletteTest
{
	/**
	 * JUnit deletes this folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<MainActivity> controller;
	private ListView list;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(MainActivity.class, open(new File("stubs/drawings/sample.gcd"))).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.palette_blocks);
		idle();
		// Child 1 of the content view is the block list, and child 0 is the title.
		list = (ListView) ((ViewGroup) controller.get().getFragmentManager().findFragmentById(android.R.id.content).getView()).getChildAt(1);
	}

	private static Intent open(File file)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewGroup row(int position)
	{
		// getChildAt counts visible rows, so a row index matches the adapter position only while
		// the list is scrolled to the top.
		return (ViewGroup) list.getChildAt(position);
	}

	private List<String> names()
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) row(i).getChildAt(1)).getText().toString());
		return names;
	}

	/** The block's name in the drawing (the engine matches names ignoring case), or null. */
	private static Object engineName(String name)
	{
		// Looks the block up in the drawing's block table and returns the name the engine stores,
		// so asking for "sofa" gives "Sofa".
		Object block = jdroid.call("gdo_get_child_at_name", new Object[] { jdroid.call("gdo_get_blocks", null)[0], name })[0];
		return block == null ? null : jdroid.call("gdo_get_name", new Object[] { block })[0];
	}

	private Bitmap preview(int position)
	{
		return ((BitmapDrawable) ((ImageView) row(position).getChildAt(0)).getDrawable()).getBitmap();
	}

	private void menu(int position, int item)
	{
		// The popup items use string resource ids as their item ids. The listener is called
		// directly with the chosen item.
		row(position).performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		idle();
	}

	private void rename(int position, String name)
	{
		menu(position, R.string.block_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listsBlocksSortedIgnoringCaseUnderTitle()
	{
		assertEquals("Local library", ((TextView) ((ViewGroup) list.getParent()).getChildAt(0)).getText().toString());
		// Case is ignored in the sort; plain String order would put Chair and Window before door
		// and table.
		assertEquals(Arrays.asList("Chair", "door", "table", "Window"), names());
	}

	@Test
	public void previewIsCachedPerDocument() throws Exception
	{
		Bitmap door = preview(1);
		// The preview is drawn at the image view's layout width, and its corner pixel differs from
		// its centre, so it is not one flat colour.
		int size = row(1).getChildAt(0).getLayoutParams().width;
		assertEquals(size, door.getWidth());
		assertNotEquals(door.getPixel(0, 0), door.getPixel(size / 2, size / 2));

		// Pausing and resuming on the same document keeps the very same bitmap object.
		controller.pause().resume();
		idle();
		assertSame(door, preview(1));

		File other = tmp.newFile("other.gcd");
		Files.copy(new File("stubs/drawings/sample.gcd").toPath(), other.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Opening another file switches the current document, recycles the old preview and draws a
		// new one.
		controller.pause().newIntent(open(other)).resume();
		idle();
		assertEquals(other.getPath(), jdroid.call("getvar", new Object[] { "CDOC" })[0]);
		assertTrue(door.isRecycled());
		assertNotSame(door, preview(1));
	}

	@Test
	public void tapInsertsTheBlock() throws Exception
	{
		// Tapping row 0 inserts Chair, and the saved drawing holds an "insert\tChair\t0" line.
		list.performItemClick(row(0), 0, 0);
		File saved = tmp.newFile();
		assertTrue(jdroid.save(saved.getPath()));
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("insert\tChair\t0\n"));
	}

	@Test
	public void renameRenamesTheBlock()
	{
		rename(0, "Sofa");
		assertEquals(Arrays.asList("Sofa", "door", "table", "Window"), names());
		assertEquals("Sofa", engineName("sofa"));
		assertNull(engineName("Chair"));
	}

	@Test
	public void renameToExistingNameIsRefused()
	{
		// Names compare ignoring case, so "CHAIR" clashes with Chair. The rename is refused with a
		// toast, and both the list and the engine are unchanged.
		rename(2, "CHAIR");
		assertEquals("Block 'CHAIR' already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Chair", "door", "table", "Window"), names());
		assertEquals("table", engineName("table"));
	}

	@Test
	public void deleteRemovesTheBlock()
	{
		// Deleting removes the block from both the list and the drawing.
		menu(0, R.string.block_delete);
		assertEquals(Arrays.asList("door", "table", "Window"), names());
		assertNull(engineName("Chair"));
	}
}
