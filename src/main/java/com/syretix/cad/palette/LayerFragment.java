/*
 * Layer palette that lists drawing layers from the native database and edits whether each layer is
 * off, frozen, frozen in the viewport or locked, and its color. loadLayers reads each property
 * into a LayerItem bit mask and color, and records the active viewport. bindView turns those bits
 * into icons and text color, and prepareMenu turns them into menu check states. Each edit runs as
 * a task through jdroid.invoke: it flips the cached bits, resolves handles to objects, makes one
 * native setter call between gdo_begin_update and gdo_end_update, then calls reloadItems. Tapping
 * the hide or lock icon applies the same toggle to the selection plus the tapped layer.
 */
package com.syretix.cad.palette;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syretix.cad.gx.GeColor;
import com.syretix.cad.gx.GxObject;
import com.syretix.cad.gx.jconv;
import com.syretix.cad.gx.jdroid;
import com.syretix.cad.ui.ColorPickerDialog;
import com.syretix.cad.ui.SwatchDrawable;
import com.sheng.gna.cad.R;

import java.util.List;

public class LayerFragment extends EntityListFragment implements View.OnClickListener
{
	/**
	 * Looked up once when the class loads. Every TILEMODE read below uses getVariableBoolean with
	 * true as the fallback, and viewport freezing is used only when it reads false.
	 */
	private static final int tileMode = jdroid.findVariable("TILEMODE");
	/**
	 * Active viewport found by the latest loadLayers, or null when TILEMODE does not read false or
	 * no single viewport was returned. prepareMenu shows the viewport-freeze item only while this
	 * is set.
	 */
	private GxObject viewport;

	/**
	 * Used by setCurrentLayer and by the freeze and hide toggles; the lock toggle shows its own
	 * message instead.
	 */
	private void showLayerOffToast()
	{
		Toast.makeText(getHostContext(), R.string.current_layer_turned_off, Toast.LENGTH_LONG).show();
	}

	public static LayerFragment newInstance()
	{
		return new LayerFragment();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent)
	{
		// Both icons send clicks to onClick, which finds the layer through the tag that bindView
		// sets.
		View view = inflater.inflate(R.layout.layer, parent, false);
		view.findViewById(R.id.hide).setOnClickListener(this);
		view.findViewById(R.id.lock).setOnClickListener(this);

		return view;
	}

	@Override
	protected void setCurrentLayer(final EntityItem item)
	{
		try
		{
			// The database layer is switched first; the warning below only reads the cached flags
			// and does not block the change.
			jdroid.invoke("gdo_set_database_layer", new Object[] { item.handle }, null, null);

			final LayerItem layer = (LayerItem) item;

			// The frozen bit 0x02 is not in this mask, so a layer that is only frozen becomes
			// current without a warning.
			if ((layer.flags & 0x0d) != 0) // off, vpfrozen or locked
			{
				final Activity activity = getHostActivity();
				if (activity != null)
				{
					// The Toast is posted through runOnUiThread so it shows on the UI thread
					// whichever thread calls this method.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showLayerOffToast();
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a cast failure for an item that is not a LayerItem, is
			// printed and otherwise ignored, so no message reaches the user.
			e.printStackTrace();
		}
	}

	@Override
	protected void bindView(EntityItem item, View view)
	{
		super.bindView(item, view);

		LayerItem layerItem = (LayerItem) item;

		ImageView hide = view.findViewById(R.id.hide);
		hide.setTag(layerItem);
		// Bit 0x01 picks the off icon; the same bit drives the hide toggle in onClick.
		hide.setImageResource((layerItem.flags & 0x01) != 0 ? R.drawable.layer_off : R.drawable.layer_on);

		ImageView lock = view.findViewById(R.id.lock);
		lock.setTag(layerItem);
		lock.setImageResource((layerItem.flags & 0x08) != 0 ? R.drawable.layer_locked : R.drawable.layer_unlocked);

		View color = view.findViewById(R.id.color);
		// ACI 7 gets a two-tone white and black swatch instead of a single fill; every other
		// color, including true colors, is filled with getRgb.
		if (layerItem.color.isAci() && layerItem.color.aci() == 7)
			color.setBackgroundDrawable(new SwatchDrawable(0xffffffff, 0xff000000));
		else
			color.setBackgroundColor(layerItem.color.getRgb());

		TextView name = view.findViewById(R.id.name);
		// Text is grayed when either freeze bit (0x02 or 0x04) is set; layers that are off or
		// locked keep the dark color.
		name.setTextColor((layerItem.flags & 0x06) != 0 ? getHostResources().getColor(R.color.text_gray_color) : getHostResources().getColor(R.color.text_dark_color));
	}

	@Override
	protected void showDeleteError(List<String> names, int undeletedCount)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostContext());

		// A single undeleted layer gets a fixed message. Otherwise the template receives the total
		// name count and the undeleted count as strings, for example 5 and 2.
		String message = undeletedCount == 1 ? getHostString(R.string.layer_not_deletable) : String.format(getHostString(R.string.layers_not_deletable), Integer.toString(names.size()),
				Integer.toString(undeletedCount));

		// The exception description is appended in both cases.
		message += getHostString(R.string.layers_exception_description);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	@Override
	protected boolean prepareMenu(Menu menu, final List<EntityItem> selected)
	{
		// Without a host activity there is no menu inflater, so the base class prepares the menu
		// instead.
		final Activity activity = getHostActivity();
		if (activity != null)
		{
			activity.getMenuInflater().inflate(R.menu.layer, menu);
			// isProtected always returns false here, so modify shows whenever exactly one layer is
			// selected.
			menu.findItem(R.id.modify).setVisible(selected.size() == 1 && !isProtected(selected.get(0)));
			menu.findItem(R.id.current).setVisible(selected.size() == 1);
			// The layer named "0" can never be renamed from this menu.
			menu.findItem(R.id.rename).setVisible(selected.size() == 1 && !isZeroLayer(selected.get(0)));

			MenuItem item = menu.findItem(R.id.froze);
			MenuItem vp = menu.findItem(R.id.vpfroze);

			int count = 0;
			int vpCount = 0;

			// Counts the selected layers that carry each freeze bit. An item is checked only when
			// every selected layer has the bit. Example: with three layers selected and two
			// frozen, count 2 differs from 3, so the item shows unchecked and choosing it freezes
			// all three.
			for (int i = 0; i < selected.size(); i++)
			{
				LayerItem layer = (LayerItem) selected.get(i);
				if ((layer.flags & 0x02) != 0)
					count++;

				if ((layer.flags & 0x04) != 0)
					vpCount++;
			}

			item.setChecked(count == selected.size()).setVisible(true);

			vp.setChecked(vpCount == selected.size()).setVisible(viewport != null);

			return true;
		}

		return super.prepareMenu(menu, selected);
	}

	@Override
	protected boolean handleMenuItem(MenuItem menuItem, final List<EntityItem> selected)
	{
		final Activity activity = getHostActivity();

		switch (menuItem.getItemId())
		{
		case R.id.froze:
		{
			// The check state comes from prepareMenu. Checked means every selected layer is frozen
			// and the action thaws them; unchecked freezes them all.
			final boolean checked = menuItem.isChecked();

			jdroid.invoke(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						GxObject owner = getOwnerObject();

						// Begin and end bracket all the native changes. End runs in finally, so an
						// exception in between still closes the update.
						jdroid.call("gdo_begin_update", new Object[] { owner });

						try
						{
							// Slot 0 holds the owner and slots 1 to n hold the handles, as
							// gdo_get_child_at_handle takes them.
							Object[] params = new Object[1 + selected.size()];
							params[0] = owner;

							for (int i = 0; i < selected.size(); i++)
							{
								LayerItem layer = (LayerItem) selected.get(i);
								// The cached bits change before the native call and are not
								// restored if it fails.
								if (checked)
									layer.flags &= ~0x02;
								else
									layer.flags |= 0x02;

								params[1 + i] = layer.handle;
							}

							Object[] objects = jdroid.call("gdo_get_child_at_handle", params);

							// The same array is reused. Slot 0 becomes the new state (1 freezes, 0
							// thaws) and the resolved objects overwrite the handle slots, giving
							// [1, obj1, obj2] for two layers.
							params[0] = !checked ? 1 : 0;
							System.arraycopy(objects, 0, params, 1, objects.length);

							jdroid.call("gdo_set_layer_frozen", params);

							// Only when freezing: if the current layer is among the targets, a
							// warning is posted for each matching entry.
							if (!checked && activity != null)
							{
								long currentHandle = getCurrentLayerHandle();

								for (int i = 0; i < selected.size(); i++)
								{
									if (currentHandle == selected.get(i).handle)
									{
										activity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												showLayerOffToast();
											}
										});
									}
								}
							}
						}
						finally
						{
							jdroid.call("gdo_end_update", new Object[] { owner });
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// Sits outside the try, so the list is reloaded even if the native update
					// threw.
					reloadItems(selected);
				}
			});
			break;
		}

		case R.id.vpfroze:
		{
			final boolean checked = menuItem.isChecked();

			jdroid.invoke(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The whole change is skipped unless TILEMODE reads false, but reloadItems
						// below still runs.
						if (!jdroid.getVariableBoolean(tileMode, true))
						{
							// Read once into a local, so the null check and the native call see
							// the same value even if loadLayers resets the field meanwhile.
							GxObject viewport = LayerFragment.this.viewport;
							if (viewport == null)
								return;

							GxObject ownerObject = getOwnerObject();

							jdroid.call("gdo_begin_update", new Object[] { ownerObject });

							try
							{
								Object[] params = new Object[1 + selected.size()];
								params[0] = ownerObject;

								for (int i = 0; i < selected.size(); i++)
								{
									LayerItem layer = (LayerItem) selected.get(i);
									if (checked)
										layer.flags &= ~0x04;
									else
										layer.flags |= 0x04;

									params[1 + i] = layer.handle;
								}

								Object[] objects = jdroid.call("gdo_get_child_at_handle", params);

								// gdo_set_layer_vpfrozen takes the viewport first, then the state,
								// then the layer objects, so this array is two slots longer than
								// the selection.
								Object[] params2 = new Object[2 + selected.size()];

								params2[0] = viewport;
								params2[1] = !checked ? 1 : 0;
								System.arraycopy(objects, 0, params2, 2, objects.length);

								jdroid.call("gdo_set_layer_vpfrozen", params2);

								if (!checked && activity != null)
								{
									long currentHandle = getCurrentLayerHandle();

									for (int i = 0; i < selected.size(); i++)
									{
										if (currentHandle == selected.get(i).handle)
										{
											activity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													showLayerOffToast();
												}
											});
										}
									}
								}
							}
							finally
							{
								jdroid.call("gdo_end_update", new Object[] { ownerObject });
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					reloadItems(selected);
				}
			});
			break;
		}

		case R.id.color:
		{
			// The picker starts at the current color only for a single selection; with several
			// layers it gets null.
			GeColor color = null;
			if (selected.size() == 1)
				color = ((LayerItem) selected.get(0)).color;

			ColorPickerDialog.show(activity, getHostString(R.string.select_color), color, true, true, new ColorPickerDialog.ColorPickerListener()
			{
				@Override
				public void onColorSelected(final GeColor newColor)
				{
					jdroid.invoke(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								GxObject owner = getOwnerObject();

								jdroid.call("gdo_begin_update", new Object[] { owner });

								try
								{
									Object[] params = new Object[1 + selected.size()];
									params[0] = owner;

									for (int i = 0; i < selected.size(); i++)
									{
										LayerItem layer = (LayerItem) selected.get(i);
										layer.color = newColor;

										params[1 + i] = layer.handle;
									}

									Object[] objects = jdroid.call("gdo_get_child_at_handle", params);

									// The color is sent in its compressed int form, widened to
									// long, ahead of the layer objects.
									params[0] = (long) newColor.getCompressed();
									System.arraycopy(objects, 0, params, 1, objects.length);

									jdroid.call("gdo_set_layer_color", params);
								}
								finally
								{
									jdroid.call("gdo_end_update", new Object[] { owner });
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							reloadItems(selected);
						}
					});
				}
			});
			break;
		}

		default:
			return super.handleMenuItem(menuItem, selected);
		}

		return true;
	}

	@Override
	protected EntityItem[] loadLayers(Object[] layerObjects)
	{
		LayerItem[] layers = new LayerItem[layerObjects.length];

		for (int i = 0; i < layers.length; i++)
			layers[i] = new LayerItem();

		// Every getter takes the same layerObjects array, and result i is applied to layer i, so
		// results are read in input order.
		Object[] comments = jdroid.call("gdo_get_layer_comments", layerObjects);
		for (int i = 0; i < layers.length; i++)
			layers[i].comment = jconv.getString(comments[i]);

		Object[] colors = jdroid.call("gdo_get_layer_color", layerObjects);
		for (int i = 0; i < colors.length; i++)
			layers[i].color = new GeColor(jconv.getInt(colors[i]));

		// Each true result sets one bit; a layer that is off and locked ends with flags 0x09.
		Object[] hiddens = jdroid.call("gdo_get_layer_hidden", layerObjects);
		for (int i = 0; i < hiddens.length; i++)
			if (jconv.getBoolean(hiddens[i]))
				layers[i].flags |= 1;

		Object[] locks = jdroid.call("gdo_get_layer_locked", layerObjects);
		for (int i = 0; i < hiddens.length; i++)
			if (jconv.getBoolean(locks[i]))
				layers[i].flags |= 0x08;

		Object[] frozens = jdroid.call("gdo_get_layer_frozen", layerObjects);
		for (int i = 0; i < frozens.length; i++)
			if (jconv.getBoolean(frozens[i]))
				layers[i].flags |= 2;

		// Cleared on every load, so a viewport from an earlier load does not survive a switch to a
		// state without one.
		viewport = null;
		if (!jdroid.getVariableBoolean(tileMode, true))
		{
			Object[] vpos = jdroid.call("gdo_get_active_viewport", null);
			// A viewport is used only when the call returns exactly one non-null object.
			if (vpos != null && vpos.length == 1 && vpos[0] != null)
			{
				viewport = (GxObject) vpos[0];

				Object[] params_vp = new Object[1 + layers.length];
				params_vp[0] = viewport;

				System.arraycopy(layerObjects, 0, params_vp, 1, layerObjects.length);

				Object[] vpfrozens = jdroid.call("gdo_get_layer_vpfrozen", params_vp);

				for (int i = 0; i < vpfrozens.length; i++)
				{
					if (jconv.getBoolean(vpfrozens[i]))
						layers[i].flags |= 0x04;
				}
			}
		}

		return layers;
	}

	@Override
	protected String getLayerCommand()
	{
		return "gdo_get_layers";
	}

	@Override
	protected long getCurrentLayerHandle()
	{
		// The first result of gdo_get_database_layer is converted to a numeric handle, which the
		// toggles compare with item handles.
		Object dbl = jdroid.call("gdo_get_database_layer", null)[0];
		return jconv.getHandle(dbl);
	}

	@Override
	protected String getDefaultLayerName()
	{
		return getHostString(R.string.layer_template);
	}

	@Override
	protected GxObject addLayer(String name)
	{
		Object[] params = new Object[] { name };

		// Returns the first result of gdo_add_layer as the new layer object.
		Object[] res = jdroid.call("gdo_add_layer", params);
		return (GxObject) res[0];
	}

	@Override
	protected boolean isZeroLayer(EntityItem item)
	{
		return TextUtils.equals(item.name, "0"); //$NON-NLS-1$
	}

	@Override
	protected boolean isProtected(EntityItem item)
	{
		return false;
	}

	/**
	 * List entry for one layer. flags and color are its only fields beyond EntityItem, and both
	 * travel through the Parcel.
	 */
	private static class LayerItem extends EntityItem
	{
		// Bit flags: 1 off, 2 frozen, 4 frozen in the active viewport, 8 locked
		int flags;
		GeColor color;

		public static final Parcelable.Creator<LayerItem> CREATOR = new Parcelable.Creator<LayerItem>()
		{
			public LayerItem createFromParcel(Parcel in)
			{
				return new LayerItem(in);
			}

			public LayerItem[] newArray(int size)
			{
				return new LayerItem[size];
			}
		};

		LayerItem()
		{
		}

		/**
		 * The reads must follow writeToParcel's order: base fields, then flags, then the
		 * compressed color.
		 */
		LayerItem(Parcel parcel)
		{
			super(parcel);
			flags = parcel.readInt();
			color = new GeColor(parcel.readInt());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);

			// this.flags is needed because the parameter named flags shadows the field.
			dest.writeInt(this.flags);
			dest.writeInt(color.getCompressed());
		}
	}

	@Override
	public void onClick(View v)
	{
		// The tag is the LayerItem from the last bindView of this row; a view with no tag is
		// ignored.
		final LayerItem layer = (LayerItem) v.getTag();
		if (layer == null)
			return;

		final Activity activity = getHostActivity();

		switch (v.getId())
		{
		case R.id.hide:
		{
			// The toggle applies to the current selection with the tapped layer appended.
			final List<EntityItem> items = createSelection();
			items.add(layer);

			// The tapped layer alone decides the direction for every target. When it is off, the
			// tap clears bit 0x01 on all of them and sends 0 to gdo_set_layer_hidden; otherwise it
			// sets the bit and sends 1.
			final boolean on = (layer.flags & 0x01) != 0;

			final Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						GxObject owner = getOwnerObject();

						jdroid.call("gdo_begin_update", new Object[] { owner });

						try
						{
							Object[] params = new Object[1 + items.size()];
							params[0] = owner;

							for (int i = 0; i < items.size(); i++)
							{
								LayerItem layer = (LayerItem) items.get(i);
								if (on)
									layer.flags &= ~0x01;
								else
									layer.flags |= 0x01;

								params[1 + i] = layer.handle;
							}

							Object[] objects = jdroid.call("gdo_get_child_at_handle", params);

							params[0] = !on ? 1 : 0;
							System.arraycopy(objects, 0, params, 1, objects.length);

							jdroid.call("gdo_set_layer_hidden", params);

							if (!on && activity != null)
							{
								long currentHandle = getCurrentLayerHandle();

								for (int i = 0; i < items.size(); i++)
								{
									if (currentHandle == items.get(i).handle)
									{
										activity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												showLayerOffToast();
											}
										});
									}
								}
							}
						}
						finally
						{
							jdroid.call("gdo_end_update", new Object[] { owner });
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					reloadItems(items);
				}
			};

			jdroid.invoke(task);

			break;
		}

		case R.id.lock:
		{
			final List<EntityItem> items = createSelection();
			items.add(layer);

			// Same pattern, using bit 0x08 and gdo_set_layer_locked; the tapped layer's lock state
			// decides the direction.
			final boolean on = (layer.flags & 0x08) != 0;

			final Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						GxObject owner = getOwnerObject();

						jdroid.call("gdo_begin_update", new Object[] { owner });

						try
						{
							Object[] params = new Object[1 + items.size()];
							params[0] = owner;

							for (int i = 0; i < items.size(); i++)
							{
								LayerItem layer = (LayerItem) items.get(i);
								if (on)
									layer.flags &= ~0x08;
								else
									layer.flags |= 0x08;

								params[1 + i] = layer.handle;
							}

							Object[] objects = jdroid.call("gdo_get_child_at_handle", params);

							params[0] = !on ? 1 : 0;
							System.arraycopy(objects, 0, params, 1, objects.length);

							jdroid.call("gdo_set_layer_locked", params);

							// Locking the current layer shows the locked message rather than the
							// off message.
							if (!on && activity != null)
							{
								long currentHandle = getCurrentLayerHandle();

								for (int i = 0; i < items.size(); i++)
								{
									if (currentHandle == items.get(i).handle)
									{
										activity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												Toast.makeText(activity, R.string.current_layer_locked, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
						}
						finally
						{
							jdroid.call("gdo_end_update", new Object[] { owner });
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					reloadItems(items);
				}
			};

			jdroid.invoke(task);

			break;
		}
		}
	}
}
