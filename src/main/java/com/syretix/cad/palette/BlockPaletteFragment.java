/*
 * Shows the blocks of the library as a list under a title and an optional subtitle, built in code
 * without a layout file. A tap inserts the block at that position. A long press opens a
 * rename/delete popup. BlockAdapter reads the count and the names straight from the library, so
 * each change, and each reload in onResume, is followed by notifyDataSetChanged. Each row asks the
 * library for a preview and uses the view's tag to drop a preview that arrives for a block the row
 * no longer shows.
 */
package com.syretix.cad.palette;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.sheng.gna.cad.R;
import com.syretix.cad.ui.TextPrompt;

/**
 * Block palette: the blocks of the current drawing with their previews. Tap inserts, long press
 * offers rename and delete.
 */
public class BlockPaletteFragment extends Fragment
{
	/**
	 * Created in onCreateView and reloaded in onResume. The adapter has no copy of its own, so the
	 * list only shows changes after notifyDataSetChanged.
	 */
	private LocalBlockLibrary library;
	private BlockAdapter adapter;
	/**
	 * Theme background as an ARGB int. It colours the list, and its luminance goes to every
	 * preview request.
	 */
	private int background;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Context context = getActivity();
		library = new LocalBlockLibrary();
		adapter = new BlockAdapter();

		TypedValue value = new TypedValue();
		// With resolveRefs set to true, a colour given as a reference is resolved, so value.data
		// holds the colour itself.
		context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
		background = value.data;

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		addText(root, library.getTitle(), 20);
		if (library.getSubtitle() != null)
			addText(root, library.getSubtitle(), 14);

		ListView list = new ListView(context);
		list.setBackgroundColor(background);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list has no header rows, so the clicked position is the library index.
				library.insertBlock(position);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				PopupMenu menu = new PopupMenu(context, view);
				// The string resource ids also serve as item ids. Any item other than rename falls
				// through to delete.
				menu.getMenu().add(0, R.string.block_rename, 0, R.string.block_rename);
				menu.getMenu().add(0, R.string.block_delete, 0, R.string.block_delete);
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						if (item.getItemId() == R.string.block_rename)
							promptRename(position);
						else
						{
							library.deleteBlock(position);
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				});
				menu.show();
				// Returning true consumes the long press, so no click, and so no insert, follows
				// it.
				return true;
			}
		});
		// Height 0 with weight 1 lets the list take all the space left below the text rows.
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		library.reloadBlocks();
		adapter.notifyDataSetChanged();
	}

	private void addText(LinearLayout root, String text, int size)
	{
		TextView view = new TextView(getActivity());
		view.setText(text);
		view.setTextSize(size);
		root.addView(view);
	}

	private void promptRename(final int position)
	{
		// If the rename throws a RuntimeException, its message is shown as a toast and the list is
		// not refreshed.
		TextPrompt.show(getActivity(), R.string.block_name, library.getBlockName(position), name ->
		{
			try
			{
				library.renameBlock(position, name);
				adapter.notifyDataSetChanged();
			}
			catch (RuntimeException e)
			{
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	private class BlockAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return library.getCount();
		}

		@Override
		public Object getItem(int position)
		{
			return library.getBlockName(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent)
		{
			Context context = parent.getContext();
			// 48 dp in pixels; for example, density 2.0 gives 96. The same size is used for the
			// image view and the preview request.
			int size = (int) (48 * context.getResources().getDisplayMetrics().density);
			// A recycled row already has the image at child 0 and the text at child 1. The lines
			// below rely on that order.
			if (row == null)
			{
				LinearLayout layout = new LinearLayout(context);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.addView(new ImageView(context), size, size);
				layout.addView(new TextView(context));
				row = layout;
			}
			final ImageView image = (ImageView) ((ViewGroup) row).getChildAt(0);
			final String blockName = library.getBlockName(position);
			((TextView) ((ViewGroup) row).getChildAt(1)).setText(blockName);
			// The tag records the block this row shows now. Clearing the image keeps a recycled
			// row from showing the previous block's preview while the new one loads.
			image.setTag(blockName);
			image.setImageBitmap(null);
			library.loadPreview(size, size, position, 32, Color.luminance(background), new BlockLibrary.PreviewCallback()
			{
				@Override
				public void onPreviewLoaded(BlockLibrary source, String name, final Bitmap bitmap)
				{
					// The row may have been reused for another block by now
					image.post(new Runnable()
					{
						@Override
						public void run()
						{
							// View.post runs this on the UI thread. The bitmap is used only if the
							// tag still names the same block.
							if (name.equals(image.getTag()))
								image.setImageBitmap(bitmap);
						}
					});
				}
			});
			return row;
		}
	}
}
