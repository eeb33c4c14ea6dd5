/*
 * Declares what the block palette needs from a block source: a count, names by index, and calls
 * that rename, delete, insert or reload blocks. Previews come back through PreviewCallback,
 * together with the block's name.
 */
package com.syretix.cad.palette;

import android.graphics.Bitmap;

/**
 * A list of blocks that the block palette shows and inserts.
 */
public interface BlockLibrary
{
	interface PreviewCallback
	{
		void onPreviewLoaded(BlockLibrary library, String blockName, Bitmap bitmap);
	}

	int getCount();

	String getBlockName(int index);

	void loadPreview(int width, int height, int position, int colorDepth, float backgroundLuminance, PreviewCallback callback);

	void renameBlock(int index, String newBlockName);

	String getTitle();

	void insertBlock(int position);

	String getSubtitle();

	void deleteBlock(int index);

	void reloadBlocks();
}
