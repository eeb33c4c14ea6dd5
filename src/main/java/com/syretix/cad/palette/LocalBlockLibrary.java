/*
 * Block library for the blocks defined in the current drawing. It keeps a case-insensitively
 * sorted list of block names and serves previews, insertion, renaming and deletion by list index.
 * Previews are rendered by the native side into a temporary TIFF and decoded into bitmaps. They
 * are kept in a static cache that all instances share, tied to the current document name and
 * emptied when that name changes. Rename and delete update the list in place, and reloadBlocks
 * replaces it.
 */
package com.syretix.cad.palette;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syretix.cad.GnaCADApplication;
import com.syretix.cad.gx.GxObject;
import com.syretix.cad.gx.ICallback;
import com.syretix.cad.gx.jconv;
import com.syretix.cad.gx.jdroid;
import com.sheng.gna.cad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LocalBlockLibrary implements BlockLibrary
{
	/**
	 * Keys combine block name, size and background luminance; see loadPreview for an example.
	 */
	private static final HashMap<String, Bitmap> previewCache = new HashMap<String, Bitmap>();

	/**
	 * Name of the document the cached previews were made for; static, like the cache.
	 */
	private static String cachedDocument;

	private ArrayList<String> blockNames = new ArrayList<String>();

	LocalBlockLibrary()
	{
		// The list is filled inside the reloadBlocks callback, so it stays empty until
		// jdroid.invoke runs that callback.
		reloadBlocks();
	}

	@Override
	public int getCount()
	{
		return blockNames.size();
	}

	@Override
	public String getBlockName(int index)
	{
		return blockNames.get(index);
	}

	@Override
	public void loadPreview(final int width, final int height, int position, final int colorDepth, final float backgroundLuminance, final PreviewCallback callback)
	{
		try
		{
			final String blockName = getBlockName(position);

			// The current document name is read first, so the cache can be checked against it
			// before any lookup.
			jdroid.invoke("getvar", new Object[] { "CDOC" }, new ICallback()
			{
				@Override
				public Object call(Object... objects)
				{
					if (objects != null && objects.length >= 0)
					{
						String document = (String) objects[0];

						// Cache access, rendering and the callback all happen under this lock,
						// which also keeps two requests from using the single temp file at once.
						synchronized (previewCache)
						{
							// Previews belong to one document; drop them when the current document changes
							if (!TextUtils.equals(document, cachedDocument))
							{
								// Bitmaps are recycled before the cache is cleared; a failed one
								// was cached as null. Any reference handed out earlier must not be
								// drawn afterwards.
								for (Bitmap image : previewCache.values())
									if (image != null)
										image.recycle();

								previewCache.clear();
								cachedDocument = document;
							}

							// Example: block Door at 64 by 48 with luminance 0.5 gives
							// Door_64x48px_0.5x. colorDepth is not part of the key.
							String key = blockName + "_" + width + "x" + height + "px_" + backgroundLuminance + "x";
							Bitmap image = previewCache.get(key);

							// A key mapped to null reads the same as a missing key, so a failed
							// preview is rendered again on the next request.
							if (image == null)
							{
								File tempFile = new File(GnaCADApplication.getInstance().getTempDirectory(), "blkdef.tif");

								// Deleted first so output from an earlier render is never decoded;
								// deleted again after decoding.
								tempFile.delete();

								// When rendering fails, nothing is cached and the callback gets
								// null.
								if (jdroid.generateBlockPreview(blockName, width, height, tempFile.getAbsolutePath(), 4, colorDepth, backgroundLuminance))
								{
									int[] buffer = jdroid.decodeTiff(tempFile.getAbsolutePath());
									tempFile.delete();

									image = null;

									try
									{
										// A failed createBitmap leaves image null, which is cached
										// and passed to the callback.
										image = Bitmap.createBitmap(buffer, width, height, Bitmap.Config.ARGB_8888);
									}
									catch (Exception e)
									{
									}

									previewCache.put(key, image);
								}
							}

							// The callback runs inside the lock and receives null when no preview
							// could be made.
							callback.onPreviewLoaded(LocalBlockLibrary.this, blockName, image);
						}
					}
					else
					{
						callback.onPreviewLoaded(LocalBlockLibrary.this, blockName, null);
					}

					return null;
				}
			}, null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void renameBlock(int index, String newBlockName)
	{
		Object blocksObj = jdroid.call("gdo_get_blocks", null)[0];

		String name = blockNames.get(index);

		GxObject objtoRename = (GxObject) jdroid.call("gdo_get_child_at_name", new Object[] { blocksObj, name })[0];

		if (objtoRename != null)
		{
			// A block that already holds the new name aborts with a RuntimeException unless it is
			// the same object, so renaming a block to its own name passes.
			GxObject objWithNewName = (GxObject) jdroid.call("gdo_get_child_at_name", new Object[] { blocksObj, newBlockName })[0];

			if (objWithNewName != null && objWithNewName.pointer != objtoRename.pointer)
				throw new RuntimeException(String.format("Block '%s' already exists", newBlockName));

			jdroid.call("gdo_set_name", new Object[] { newBlockName, objtoRename });

			// The entry is updated in place and the list is not re-sorted. When the old name is
			// not found, nothing changes.
			blockNames.set(index, newBlockName);
		}
	}

	@Override
	public String getTitle()
	{
		return GnaCADApplication.getInstance().getString(R.string.local_library);
	}

	@Override
	public void insertBlock(int position)
	{
		try
		{
			// The block name is passed wrapped in double quotes.
			jdroid.exec(new Object[] { "^x insert", "\"" + blockNames.get(position) + "\"", "#", 1.0, 0.0 });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String getSubtitle()
	{
		return null;
	}

	@Override
	public void deleteBlock(int index)
	{
		Object blocksObj = jdroid.call("gdo_get_blocks", null)[0];

		Object blockToDel = jdroid.call("gdo_get_child_at_name", new Object[] { blocksObj, blockNames.get(index) })[0];

		if (blockToDel != null)
		{
			Object handleObj = jdroid.call("gdo_get_handle", new Object[] { blockToDel })[0];

			long blockHandle = jconv.getHandle(handleObj);

			// The list entry is removed only after a positive handle is found and the delete call
			// is made.
			if (blockHandle > 0)
			{
				jdroid.call("gdo_delete_child_at_handle", new Object[] { blocksObj, blockHandle });

				blockNames.remove(index);
			}
		}
	}

	@Override
	public void reloadBlocks()
	{
		try
		{
			jdroid.invoke("gdo_list_user_blocks", null, new ICallback()
			{
				@Override
				public Object call(Object... blocks)
				{
					// blocks are the objects listed by gdo_list_user_blocks; all their names are
					// fetched in one call.
					Object[] data = jdroid.call("gdo_get_name", blocks);

					if (data != null)
					{
						String[] names = new String[data.length];

						for (int i = 0; i < data.length; i++)
							names[i] = (String) data[i];

						// Sorting compares lowercased copies, so "door" and "Door" sort by the
						// same text. Null data gives an empty list.
						Arrays.sort(names, new Comparator<String>()
						{
							@Override
							public int compare(String object1, String object2)
							{
								return compareIgnoreCase(object1, object2);
							}

							public int compareIgnoreCase(String object1, String object2)
							{
								return object1.toLowerCase().compareTo(object2.toLowerCase());
							}
						});

						// A new list is assigned rather than the old one being cleared.
						blockNames = new ArrayList<String>(names.length);
						Collections.addAll(blockNames, names);
					}
					else
					{
						blockNames = new ArrayList<String>();
					}

					return null;
				}
			}, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
