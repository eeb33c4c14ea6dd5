/*
 * Tests the layer palette on the sample drawing, whose six layers include 0 (the current one),
 * Walls (red, at position 1), Doors (off), Electrical (locked), Furniture (frozen) and Notes. Each
 * test opens the palette first. list() lays out the content ListView at 480 by 2000 pixels so that
 * rows exist, and the helpers find rows by EntityItem.name, tap their bulb and lock icons, check
 * rows for multi-selection, and drive the long-press popup and its dialogs. Results are then read
 * back from the engine by layer name through gdo_get_layer_ calls.
 */
package com.syretix.cad.palette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sheng.gna.cad.R;
import com.syretix.cad.MainActivity;
import com.syretix.cad.gx.GeColor;
import com.syretix.cad.gx.jconv;
import com.syretix.cad.gx.jdroid;
import com.syretix.cad.ui.SwatchDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LayerPaletteTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(MainActivity.class, open(new File("stubs/drawings/sample.gcd"))).setup();
		activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.palette_layers);
		idle();
	}

	private static Intent open(File file)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list()
	{
		// Here the content view is itself the ListView, with no title around it.
		ListView list = (ListView) activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
		// Layout runs on every call, so the rows exist and show the latest data after each change.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private int position(String name)
	{
		ListView list = list();
		// Searches adapter items by exact name and returns -1 if no layer has it.
		for (int i = 0; i < list.getCount(); i++)
			if (((EntityItem) list.getItemAtPosition(i)).name.equals(name))
				return i;
		return -1;
	}

	private View row(String name)
	{
		// Using the adapter position as a child index works because the 2000-pixel height keeps
		// all rows of these small lists on screen.
		return list().getChildAt(position(name));
	}

	private TextView label(String name)
	{
		return (TextView) row(name).findViewById(R.id.name);
	}

	private int icon(String name, int id)
	{
		// Returns the resource id the icon was loaded from, for comparison with the
		// R.drawable.layer_ ids.
		return shadowOf(((ImageView) row(name).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void tap(String name, int id)
	{
		row(name).findViewById(id).performClick();
		idle();
	}

	private void check(String... names)
	{
		// Each click toggles a row's checked state, so checking the same names twice unchecks
		// them, as modifyEditsComment does.
		for (String name : names)
			list().performItemClick(row(name), position(name), 0);
	}

	/** Long-presses the row and returns its menu. */
	private Menu menu(String name)
	{
		ListView list = list();
		// The long-click listener is called directly, and the popup it shows is read back from the
		// shadow.
		list.getOnItemLongClickListener().onItemLongClick(list, row(name), position(name), 0);
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	private void choose(String name, int id)
	{
		Menu menu = menu(name);
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(id));
		idle();
	}

	private void answer(String text)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static Object layer(String name)
	{
		// Returns the layer object from the drawing's layer table, or null when no layer has that
		// name.
		return jdroid.call("gdo_get_child_at_name", new Object[] { jdroid.call("gdo_get_layer_table", null)[0], name })[0];
	}

	private static boolean flag(String property, String name)
	{
		// The engine's result is read through jconv.getBoolean, so a null or 0 reads as false.
		return jconv.getBoolean(jdroid.call("gdo_get_layer_" + property, new Object[] { layer(name) })[0]);
	}

	private static Object value(String property, String name)
	{
		return jdroid.call("gdo_get_layer_" + property, new Object[] { layer(name) })[0];
	}

	private static boolean bold(TextView view)
	{
		Typeface typeface = view.getTypeface();
		return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
	}

	private int color(int id)
	{
		return activity.getResources().getColor(id);
	}

	@Test
	public void showsLayers()
	{
		ListView list = list();
		// All six layers of the drawing are listed.
		assertEquals(6, list.getCount());
		assertEquals("Notes", label("Notes").getText().toString());
		assertTrue(bold(label("0")));
		assertFalse(bold(label("Walls")));
		// Layer 0's swatch is a SwatchDrawable, while other layers use a plain ColorDrawable, such
		// as 0xffff0000 for red Walls.
		assertTrue(row("0").findViewById(R.id.color).getBackground() instanceof SwatchDrawable);
		assertEquals(0xffff0000, ((ColorDrawable) row("Walls").findViewById(R.id.color).getBackground()).getColor());
		assertEquals(R.drawable.layer_off, icon("Doors", R.id.hide));
		assertEquals(R.drawable.layer_on, icon("Walls", R.id.hide));
		assertEquals(R.drawable.layer_locked, icon("Electrical", R.id.lock));
		assertEquals(R.drawable.layer_unlocked, icon("Walls", R.id.lock));
		// A frozen layer's name is drawn in gray, and a normal one in the dark text colour.
		assertEquals(color(R.color.text_gray_color), label("Furniture").getCurrentTextColor());
		assertEquals(color(R.color.text_dark_color), label("Walls").getCurrentTextColor());
	}

	@Test
	public void bulbTurnsTappedAndCheckedLayersOffWithToastOnlyForCurrent()
	{
		// With Notes checked, tapping the Walls bulb turns off both the tapped and the checked
		// layer. Neither is current, so no toast appears.
		check("Notes");
		tap("Walls", R.id.hide);
		assertTrue(flag("hidden", "Walls") && flag("hidden", "Notes"));
		assertEquals(R.drawable.layer_off, icon("Notes", R.id.hide));
		assertEquals(0, ShadowToast.shownToastCount());

		// Doors was off, so its bulb turns it back on.
		tap("Doors", R.id.hide);
		assertFalse(flag("hidden", "Doors"));
		// Turning off the current layer 0 is allowed but shows a warning toast.
		tap("0", R.id.hide);
		assertTrue(flag("hidden", "0"));
		assertEquals(activity.getString(R.string.current_layer_turned_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lockTogglesWithItsOwnToastForCurrent()
	{
		// Electrical was locked, so its lock icon unlocks it.
		tap("Electrical", R.id.lock);
		assertFalse(flag("locked", "Electrical"));
		assertEquals(R.drawable.layer_unlocked, icon("Electrical", R.id.lock));
		tap("Walls", R.id.lock);
		assertTrue(flag("locked", "Walls"));
		assertEquals(0, ShadowToast.shownToastCount());
		tap("0", R.id.lock);
		assertEquals(activity.getString(R.string.current_layer_locked), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freezeThaws()
	{
		// The Freeze item is shown checked for a frozen layer, and choosing it thaws the layer and
		// restores the dark text.
		assertTrue(menu("Furniture").findItem(R.id.froze).isChecked());
		choose("Furniture", R.id.froze);
		assertFalse(flag("frozen", "Furniture"));
		assertEquals(color(R.color.text_dark_color), label("Furniture").getCurrentTextColor());
	}

	@Test
	public void freezeIsUncheckedWithPartOfSelectionFrozen()
	{
		check("Furniture", "Walls");
		// With Furniture frozen and Walls not, the item is unchecked, and choosing it freezes
		// every checked layer.
		assertFalse(menu("Walls").findItem(R.id.froze).isChecked());
		choose("Walls", R.id.froze);
		assertTrue(flag("frozen", "Furniture") && flag("frozen", "Walls"));
		assertEquals(color(R.color.text_gray_color), label("Walls").getCurrentTextColor());
	}

	@Test
	public void viewportFreeze()
	{
		Menu menu = menu("Walls");
		assertTrue(menu.findItem(R.id.vpfroze).isVisible());
		assertFalse(menu.findItem(R.id.vpfroze).isChecked());
		// This sets the layer's frozen flag for the active viewport only, and it also grays the
		// name.
		choose("Walls", R.id.vpfroze);
		Object viewport = jdroid.call("gdo_get_active_viewport", null)[0];
		assertTrue(jconv.getBoolean(jdroid.call("gdo_get_layer_vpfrozen", new Object[] { viewport, layer("Walls") })[0]));
		assertTrue(menu("Walls").findItem(R.id.vpfroze).isChecked());
		assertEquals(color(R.color.text_gray_color), label("Walls").getCurrentTextColor());
	}

	@Test
	public void viewportFreezeHiddenWithTileMode() throws Exception
	{
		File file = File.createTempFile("tilemode", ".gcd");
		file.deleteOnExit();
		// A two-layer drawing with tilemode 1, in which the viewport freeze item is hidden.
		Files.writeString(file.toPath(), "tilemode\t1\nlayer\t0\t7\t-\t\nlayer\tPlan\t2\t-\t\ncurrent\t0\n");
		controller.pause().newIntent(open(file)).resume();
		idle();
		assertEquals(2, list().getCount());
		assertFalse(menu("Plan").findItem(R.id.vpfroze).isVisible());
	}

	@Test
	public void colorAppliesToSelection()
	{
		choose("Walls", R.id.color);
		// For Walls alone, the colour dialog opens with position 0 checked.
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

		check("Walls", "Notes");
		choose("Notes", R.id.color);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With two layers checked, no position is checked. Item 2 then sets index colour 3 on both
		// layers, shown as 0xff00ff00.
		assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		idle();
		assertEquals(GeColor.fromAci(3).getCompressed(), value("color", "Walls"));
		assertEquals(GeColor.fromAci(3).getCompressed(), value("color", "Notes"));
		assertEquals(0xff00ff00, ((ColorDrawable) row("Notes").findViewById(R.id.color).getBackground()).getColor());
	}

	@Test
	public void currentWarnsOnlyForOffLayer()
	{
		choose("Walls", R.id.current);
		// Making Walls current stores its handle as the drawing's layer, moves the bold to Walls
		// and shows no toast.
		assertEquals(jdroid.call("gdo_get_handle", new Object[] { layer("Walls") })[0], jdroid.call("gdo_get_database_layer", null)[0]);
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(bold(label("Walls")));
		assertFalse(bold(label("0")));

		// Making the off layer Doors current shows the "turned off" warning.
		choose("Doors", R.id.current);
		assertTrue(bold(label("Doors")));
		assertEquals(activity.getString(R.string.current_layer_turned_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addTakesFirstFreeNumber()
	{
		// Two adds create Layer1 and Layer2, which makes eight layers, and Layer2 is listed last
		// at position 7.
		shadowOf(activity).clickMenuItem(R.id.add_layer);
		shadowOf(activity).clickMenuItem(R.id.add_layer);
		idle();
		assertEquals(8, list().getCount());
		assertEquals("Layer2", ((EntityItem) list().getItemAtPosition(7)).name);
		assertTrue(layer("Layer1") != null && layer("Layer2") != null);
	}

	@Test
	public void renameHiddenForZeroLayer()
	{
		// Layer 0 cannot be renamed. Renaming Walls to Outer keeps it at position 1.
		assertFalse(menu("0").findItem(R.id.rename).isVisible());
		assertTrue(menu("Walls").findItem(R.id.rename).isVisible());
		choose("Walls", R.id.rename);
		answer("Outer");
		assertNull(layer("Walls"));
		assertTrue(layer("Outer") != null && position("Outer") == 1);
	}

	@Test
	public void renameToExistingNameIsRefused()
	{
		choose("Walls", R.id.rename);
		// Names compare ignoring case, so "doors" clashes with Doors, and Walls stays where it
		// was.
		answer("doors");
		assertEquals("'doors' already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(1, position("Walls"));
	}

	@Test
	public void deleteRemovesSelection()
	{
		// Deleting removes every checked layer and shows no dialog when all of them can go.
		check("Doors", "Notes");
		choose("Notes", R.id.delete);
		assertNull(layer("Doors"));
		assertNull(layer("Notes"));
		assertEquals(4, list().getCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deleteKeepsZeroCurrentAndUsedLayers()
	{
		// Of the three checked layers, only Notes is removed. 0 and Walls stay, and a dialog
		// reports this with the layers_not_deletable text filled with "3" and "2".
		check("0", "Walls", "Notes");
		choose("Notes", R.id.delete);
		assertNull(layer("Notes"));
		assertTrue(position("0") == 0 && position("Walls") == 1);
		String message = String.format(activity.getString(R.string.layers_not_deletable), "3", "2") + activity.getString(R.string.layers_exception_description);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void modifyEditsComment()
	{
		// Modify is hidden while two layers are checked. Checking both again unchecks them, so the
		// item returns for the single long-pressed row, with the dialog filled with the current
		// comment.
		check("Walls", "Notes");
		assertFalse(menu("Notes").findItem(R.id.modify).isVisible());
		check("Walls", "Notes");
		assertTrue(menu("Walls").findItem(R.id.modify).isVisible());
		choose("Walls", R.id.modify);
		assertEquals("Outer and inner walls", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer("Load-bearing");
		assertEquals("Load-bearing", value("comments", "Walls"));
	}
}
