/*
 * A multi-choice list of the children of one engine table. Subclasses supply the list command, the
 * items, the current handle and the rules for rename, modify and delete. Engine work is passed to
 * jdroid.invoke. change wraps a mutation of the owner returned by getOwnerObject between
 * gdo_begin_update and gdo_end_update, then calls reloadItems. reloadItems asks the engine for the
 * objects, names and handles, and then rebuilds the adapter through runOnHost, keeping the checks
 * by handle. The popup acts on the checked rows, or on the pressed row when none is checked.
 */
package com.syretix.cad.palette;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.syretix.cad.gx.GxObject;
import com.syretix.cad.gx.jconv;
import com.syretix.cad.gx.jdroid;
import com.syretix.cad.ui.TextPrompt;
import com.sheng.gna.cad.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A checkable list of the entities of one engine table (layers). A long press opens the row menu
 * for the checked rows, or for the pressed row when none is checked.
 */
public abstract class EntityListFragment extends Fragment
{
	private ListView list;
	private ArrayAdapter<EntityItem> adapter;
	/** Handle of the current entity, marked in bold. */
	private long currentHandle;

	/**
	 * Called only when the adapter has no recycled view. The view must contain R.id.name, because
	 * bindView looks it up.
	 */
	protected abstract View createView(LayoutInflater inflater, ViewGroup parent);

	/**
	 * Must return one item per object, in the same order: reloadItems sets the handle and the name
	 * by index from parallel arrays.
	 */
	protected abstract EntityItem[] loadLayers(Object[] objects);

	protected abstract String getLayerCommand();

	protected abstract long getCurrentLayerHandle();

	/** A String.format pattern taking the layer number. */
	protected abstract String getDefaultLayerName();

	/**
	 * Runs inside change, between gdo_begin_update and gdo_end_update of the owner.
	 */
	protected abstract GxObject addLayer(String name);

	/**
	 * Zero-layer items get no rename entry and are always counted as kept on delete.
	 */
	protected abstract boolean isZeroLayer(EntityItem item);

	protected abstract boolean isProtected(EntityItem item);

	protected abstract void setCurrentLayer(EntityItem item);

	/**
	 * Receives the names of all selected items, not only the ones kept, along with the number
	 * kept.
	 */
	protected abstract void showDeleteError(List<String> names, int undeletedCount);

	protected void bindView(EntityItem item, View view)
	{
		TextView name = view.findViewById(R.id.name);
		name.setText(item.name);
		// currentHandle is set in reloadItems, so the bold row follows the engine's current layer
		// after each reload.
		name.setTypeface(null, item.handle == currentHandle ? Typeface.BOLD : Typeface.NORMAL);
	}

	/**
	 * Adds the base's own items; returns whether there is a menu to show.
	 */
	protected boolean prepareMenu(Menu menu, List<EntityItem> selected)
	{
		// With the && short-circuit, selected.get(0) is only read when exactly one item is
		// selected. With several items selected, only delete stays visible.
		boolean single = selected.size() == 1;
		menu.add(Menu.NONE, R.id.modify, Menu.NONE, R.string.layer_modify).setVisible(single && !isProtected(selected.get(0)));
		menu.add(Menu.NONE, R.id.current, Menu.NONE, R.string.layer_current).setVisible(single);
		menu.add(Menu.NONE, R.id.rename, Menu.NONE, R.string.layer_rename).setVisible(single && !isZeroLayer(selected.get(0)));
		menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.layer_delete);
		return !selected.isEmpty();
	}

	protected boolean handleMenuItem(MenuItem menuItem, final List<EntityItem> selected)
	{
		// The selection cannot be empty here: prepareMenu returns false for an empty one, so no
		// menu was shown.
		final EntityItem first = selected.get(0);

		switch (menuItem.getItemId())
		{
		case R.id.current:
			// Not run through change, so there is no begin/end update around it, but the list
			// still reloads.
			jdroid.invoke(() ->
			{
				setCurrentLayer(first);
				reloadItems(selected);
			});
			return true;

		case R.id.rename:
			// The entity is looked up again by handle inside the owner when the change runs.
			// gdo_set_name gets the new name first and the object second.
			TextPrompt.show(getHostContext(), R.string.layer_rename, first.name, name -> change(selected, owner -> jdroid.call("gdo_set_name", new Object[] { name, childOf(owner, first) })));
			return true;

		case R.id.modify:
			TextPrompt.show(getHostContext(), R.string.layer_modify, first.comment, comment -> change(selected, owner -> jdroid.call("gdo_set_layer_comments", new Object[] { comment, childOf(owner, first) })));
			return true;

		case R.id.delete:
		{
			// The names are collected before the change runs, for the error message.
			final List<String> names = new ArrayList<String>();
			for (EntityItem item : selected)
				names.add(item.name);

			change(selected, owner ->
			{
				long current = getCurrentLayerHandle();
				int kept = 0;
				for (EntityItem item : selected)
				{
					// An item is kept if it is the zero layer, if it is the current layer, or if
					// the engine's delete returns false. The short-circuit means the engine is not
					// asked about the first two. Example: selecting the zero layer, the current
					// layer and one deletable layer deletes one item and reports three names with
					// 2 kept.
					if (isZeroLayer(item) || item.handle == current || !jconv.getBoolean(jdroid.call("gdo_delete_child_at_handle", new Object[] { owner, item.handle })[0]))
						kept++;
				}

				// Copied to a final local so the lambda can capture it.
				final int undeleted = kept;
				if (undeleted > 0)
					runOnHost(() -> showDeleteError(names, undeleted));
			});
			return true;
		}
		}

		return false;
	}

	protected Context getHostContext()
	{
		return getActivity();
	}

	protected Activity getHostActivity()
	{
		return getActivity();
	}

	protected Resources getHostResources()
	{
		return getHostContext().getResources();
	}

	protected String getHostString(int id)
	{
		return getHostContext().getString(id);
	}

	/**
	 * A new, mutable list of the checked items.
	 */
	protected List<EntityItem> createSelection()
	{
		List<EntityItem> selection = new ArrayList<EntityItem>();
		// Positions are read over the adapter range, so the selection follows the adapter order.
		SparseBooleanArray checked = list.getCheckedItemPositions();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (checked.get(i))
				selection.add(adapter.getItem(i));
		}
		return selection;
	}

	protected GxObject getOwnerObject()
	{
		// The owner is the first element of the engine's reply.
		return (GxObject) jdroid.call("gdo_get_layer_table", null)[0];
	}

	/**
	 * Reloads every item from the engine, then refreshes the list on the UI thread. Checked rows
	 * stay checked, except those of the touched items (the ones a change was made to).
	 */
	protected void reloadItems(List<EntityItem> touched)
	{
		// Names and handles are asked for with the same objects array, so index i refers to the
		// same entity in all three arrays.
		Object[] objects = jdroid.call(getLayerCommand(), null);
		Object[] names = jdroid.call("gdo_get_name", objects);
		Object[] handles = jdroid.call("gdo_get_handle", objects);
		final EntityItem[] items = loadLayers(objects);
		for (int i = 0; i < items.length; i++)
		{
			items[i].handle = jconv.getHandle(handles[i]);
			items[i].name = jconv.getString(names[i]);
		}

		// Read here, with the other engine calls, before switching to the host thread.
		final long current = getCurrentLayerHandle();
		runOnHost(() ->
		{
			// The checks are kept by handle, not by position, because the rows are replaced.
			// Example: with A and B checked, renaming A leaves only B checked after the reload.
			Set<Long> keep = new HashSet<Long>();
			for (EntityItem item : createSelection())
				keep.add(item.handle);
			for (EntityItem item : touched)
				keep.remove(item.handle);

			currentHandle = current;
			// Cleared before the items are replaced, because the old positions no longer match.
			// The checks are then set again from keep.
			list.clearChoices();
			adapter.clear();
			adapter.addAll(items);
			for (int i = 0; i < items.length; i++)
				list.setItemChecked(i, keep.contains(items[i].handle));
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Resource id 0 is passed because getView is overridden and never inflates it.
		adapter = new ArrayAdapter<EntityItem>(getHostContext(), 0)
		{
			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				if (view == null)
					view = createView(LayoutInflater.from(getContext()), parent);
				bindView(getItem(position), view);
				return view;
			}
		};

		list = new ListView(getHostContext());
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(adapter);
		list.setOnItemLongClickListener((parent, view, position, id) ->
		{
			final List<EntityItem> selection = createSelection();
			// This list is new on each press, so adding the pressed row does not change the
			// checks.
			if (selection.isEmpty())
				selection.add(adapter.getItem(position));

			PopupMenu popup = new PopupMenu(getHostContext(), view);
			if (prepareMenu(popup.getMenu(), selection))
			{
				popup.setOnMenuItemClickListener(item -> handleMenuItem(item, selection));
				popup.show();
			}
			// Consumes the long press even when no menu is shown.
			return true;
		});
		return list;
	}

	/** Reloads, so that a drawing opened meanwhile shows. */
	@Override
	public void onResume()
	{
		super.onResume();

		// Every current row is passed as touched, so the reload clears all checks.
		final List<EntityItem> all = new ArrayList<EntityItem>();
		for (int i = 0; i < adapter.getCount(); i++)
			all.add(adapter.getItem(i));

		jdroid.invoke(() -> reloadItems(all));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.layer_options, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.add_layer)
			return super.onOptionsItemSelected(item);

		final String template = getDefaultLayerName();
		// The touched list is empty, so the existing checks survive adding a layer.
		change(new ArrayList<EntityItem>(), owner ->
		{
			// Probes names 1, 2, … until the engine finds no child with that name. For example,
			// with a pattern of Layer%d where Layer1 and Layer2 exist, Layer3 is added.
			int n = 1;
			while (jdroid.call("gdo_get_child_at_name", new Object[] { owner, String.format(template, n) })[0] != null)
				n++;
			addLayer(String.format(template, n));
		});
		return true;
	}

	private static Object childOf(GxObject owner, EntityItem item)
	{
		return jdroid.call("gdo_get_child_at_handle", new Object[] { owner, item.handle })[0];
	}

	/**
	 * Runs a change on the engine between gdo_begin_update and gdo_end_update of the owner, shows
	 * an engine refusal as a toast, then reloads.
	 */
	private void change(final List<EntityItem> touched, final Consumer<GxObject> body)
	{
		// gdo_end_update sits in finally, so it runs even when the body throws. The reload follows
		// a RuntimeException too, because the catch swallows it.
		jdroid.invoke(() ->
		{
			GxObject owner = getOwnerObject();
			jdroid.call("gdo_begin_update", new Object[] { owner });
			try
			{
				body.accept(owner);
			}
			catch (RuntimeException e)
			{
				runOnHost(() -> Toast.makeText(getHostContext(), e.getMessage(), Toast.LENGTH_LONG).show());
			}
			finally
			{
				jdroid.call("gdo_end_update", new Object[] { owner });
			}
			reloadItems(touched);
		});
	}

	private void runOnHost(Runnable task)
	{
		// When the fragment has no activity, the task is dropped.
		Activity activity = getHostActivity();
		if (activity != null)
			activity.runOnUiThread(task);
	}
}
