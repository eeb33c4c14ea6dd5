// Stands in for the native CAD engine bridge: a plain in-memory drawing (layers, blocks, block
// references, TILEMODE with one viewport) that is read from and written to a small text file
// (format in stubs/drawings/sample.gcd). Every call runs synchronously on the caller's thread.
package com.syretix.cad.gx;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class jdroid
{
	private static final long LAYERS = 1, BLOCKS = 2, VIEWPORT = 3;
	private static final int TILEMODE = 1;
	private static final String NEW_DRAWING = "Drawing1.gcd";
	// Layer flags by index, with their letters in the file: o off, f frozen, l locked, v vp-frozen.
	private static final List<String> FLAG_NAMES = List.of("hidden", "frozen", "locked", "vpfrozen");
	private static final String FLAG_LETTERS = "oflv";

	/** A layer or a block; the colour, comment and flags are used by layers only. */
	private static class Rec
	{
		long owner;
		String name;
		int color = GeColor.fromAci(7).getCompressed();
		String comment = "";
		boolean[] flags = new boolean[4];
	}

	private static final Map<Long, Rec> objects = new LinkedHashMap<>();
	/** Block references: {block handle, layer handle}. */
	private static final List<long[]> inserts = new ArrayList<>();
	private static long nextHandle, current;
	private static boolean tileMode;
	private static String document;

	static
	{
		clear(NEW_DRAWING);
	}

	private static void clear(String path)
	{
		objects.clear();
		inserts.clear();
		nextHandle = 0x10;
		tileMode = true;
		document = path;
		current = add(LAYERS, "0");
	}

	private static long add(long owner, String name)
	{
		if (find(owner, name) != null)
			throw new RuntimeException("'" + name + "' already exists");

		Rec r = new Rec();
		r.owner = owner;
		r.name = name;
		objects.put(nextHandle, r);
		return nextHandle++;
	}

	/** Names in a table are matched ignoring case, as the engine does. */
	private static Long find(long owner, String name)
	{
		for (Map.Entry<Long, Rec> e : objects.entrySet())
			if (e.getValue().owner == owner && e.getValue().name.equalsIgnoreCase(name))
				return e.getKey();
		return null;
	}

	private static Rec rec(Object obj)
	{
		Rec r = obj instanceof GxObject ? objects.get(((GxObject) obj).pointer) : null;
		if (r == null)
			throw new RuntimeException("No such object");
		return r;
	}

	private static long table(Object obj)
	{
		return ((GxObject) obj).pointer;
	}

	private static Object[] children(long owner)
	{
		List<Object> list = new ArrayList<>();
		for (Map.Entry<Long, Rec> e : objects.entrySet())
			if (e.getValue().owner == owner)
				list.add(new GxObject(e.getKey()));
		return list.toArray();
	}

	private static Object[] each(Object[] params, int from, Function<Object, Object> f)
	{
		Object[] out = new Object[params.length - from];
		for (int i = from; i < params.length; i++)
			out[i - from] = f.apply(params[i]);
		return out;
	}

	private static boolean referenced(long handle)
	{
		for (long[] insert : inserts)
			if (insert[0] == handle || insert[1] == handle)
				return true;
		return false;
	}

	public static void invoke(Runnable task)
	{
		task.run();
	}

	public static void invoke(String name, Object[] params, ICallback result, ICallback error)
	{
		Object[] values;
		try
		{
			values = call(name, params);
		}
		catch (RuntimeException e)
		{
			if (error == null)
				throw e;
			error.call(e);
			return;
		}
		if (result != null)
			result.call(values);
	}

	public static synchronized Object[] call(String name, final Object[] p)
	{
		switch (name)
		{
		case "gdo_get_layers":
			return children(LAYERS);
		case "gdo_list_user_blocks":
			return children(BLOCKS);
		case "gdo_get_layer_table":
			return new Object[] { new GxObject(LAYERS) };
		case "gdo_get_blocks":
			return new Object[] { new GxObject(BLOCKS) };
		case "gdo_get_active_viewport":
			return tileMode ? new Object[0] : new Object[] { new GxObject(VIEWPORT) };
		case "gdo_get_database_layer":
			return new Object[] { current };
		case "gdo_set_database_layer":
		{
			long handle = jconv.getHandle(p[0]);
			rec(new GxObject(handle));
			current = handle;
			return new Object[0];
		}
		case "gdo_begin_update":
		case "gdo_end_update":
			return new Object[0];
		case "gdo_add_layer":
			return new Object[] { new GxObject(add(LAYERS, (String) p[0])) };
		case "gdo_get_name":
			return each(p, 0, o -> rec(o).name);
		case "gdo_get_handle":
			return each(p, 0, o ->
			{
				rec(o);
				return ((GxObject) o).pointer;
			});
		case "gdo_get_child_at_handle":
			return each(p, 1, h ->
			{
				Rec r = objects.get(jconv.getHandle(h));
				return r != null && r.owner == table(p[0]) ? new GxObject(jconv.getHandle(h)) : null;
			});
		case "gdo_get_child_at_name":
		{
			Long handle = find(table(p[0]), (String) p[1]);
			return new Object[] { handle == null ? null : new GxObject(handle) };
		}
		case "gdo_set_name":
		{
			Rec r = rec(p[1]);
			Long other = find(r.owner, (String) p[0]);
			if (other != null && other != table(p[1]))
				throw new RuntimeException("'" + p[0] + "' already exists");
			r.name = (String) p[0];
			return new Object[0];
		}
		case "gdo_delete_child_at_handle":
		{
			long handle = jconv.getHandle(p[1]);
			Rec r = objects.get(handle);
			// A block goes with its references; a layer that holds any stays.
			boolean deleted = r != null && r.owner == table(p[0])
					&& !(r.owner == LAYERS && (referenced(handle) || handle == current || r.name.equals("0")));
			if (deleted)
			{
				objects.remove(handle);
				inserts.removeIf(insert -> insert[0] == handle);
			}
			return new Object[] { deleted };
		}
		case "getvar":
			if ("CDOC".equalsIgnoreCase((String) p[0]))
				return new Object[] { document };
			throw new RuntimeException("Unknown variable " + p[0]);
		case "qos":
			return new Object[] { false };
		}

		if (name.startsWith("gdo_get_layer_") || name.startsWith("gdo_set_layer_"))
			return layerProperty(name.substring(14), name.startsWith("gdo_set"), p);

		throw new RuntimeException("Unknown call " + name);
	}

	/** gdo_get_layer_X(objs...) and gdo_set_layer_X(value, objs...); vpfrozen takes the viewport first. */
	private static Object[] layerProperty(final String property, final boolean set, Object[] p)
	{
		int from = 0;
		if (property.equals("vpfrozen"))
		{
			if (tileMode || table(p[from++]) != VIEWPORT)
				throw new RuntimeException("No active viewport");
		}
		final Object value = set ? p[from++] : null;
		final int flag = FLAG_NAMES.indexOf(property);
		if (flag < 0 && !property.equals("comments") && !property.equals("color"))
			throw new RuntimeException("Unknown layer property " + property);

		return each(p, from, o ->
		{
			Rec r = rec(o);
			if (r.owner != LAYERS)
				throw new RuntimeException("Not a layer");
			if (property.equals("comments"))
			{
				if (set)
					r.comment = jconv.getString(value);
				return r.comment;
			}
			if (property.equals("color"))
			{
				if (set)
					r.color = jconv.getInt(value);
				return r.color;
			}
			if (set)
				r.flags[flag] = jconv.getBoolean(value);
			return r.flags[flag];
		});
	}

	/** Only "^x insert" "\"Name\"" ...: adds a reference to the block on the current layer. */
	public static synchronized void exec(Object[] command)
	{
		if (!"^x insert".equals(command[0]))
			throw new RuntimeException("Unknown command " + command[0]);

		Long block = find(BLOCKS, ((String) command[1]).replace("\"", ""));
		if (block == null)
			throw new RuntimeException("Unknown block " + command[1]);
		inserts.add(new long[] { block, current });
	}

	public static int findVariable(String name)
	{
		return "TILEMODE".equalsIgnoreCase(name) ? TILEMODE : -1;
	}

	public static synchronized boolean getVariableBoolean(int var, boolean defaultValue)
	{
		return var == TILEMODE ? tileMode : defaultValue;
	}

	/** Always a 24-bit TIFF: the background grey plus a square in a colour taken from the block name. */
	public static synchronized boolean generateBlockPreview(String block, int width, int height, String path, int format, int colorDepth, float backgroundLuminance)
	{
		Long handle = find(BLOCKS, block);
		if (handle == null)
			return false;

		int grey = Math.round(backgroundLuminance * 255) * 0x010101;
		int shape = GeColor.fromAci(10 + Math.floorMod(objects.get(handle).name.hashCode(), 240)).getRgb();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 3 / 4 ? shape : grey);
		try
		{
			return ImageIO.write(image, "tiff", new File(path));
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static int[] decodeTiff(String path)
	{
		try
		{
			BufferedImage image = ImageIO.read(new File(path));
			return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Replaces the drawing with the file's; an unreadable or malformed file leaves a new empty drawing. */
	public static synchronized boolean open(String path)
	{
		List<String> lines;
		try
		{
			lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return false;
		}

		clear(path);
		try
		{
			String currentName = "0";
			for (String line : lines)
			{
				String[] f = line.split("\t", 5);
				switch (f[0])
				{
				case "tilemode":
					tileMode = !f[1].equals("0");
					break;
				case "layer":
				{
					Long handle = find(LAYERS, f[1]);
					Rec r = objects.get(handle != null ? handle : add(LAYERS, f[1]));
					r.color = f[2].startsWith("#") ? 0xC2000000 | Integer.parseInt(f[2].substring(1), 16) : GeColor.fromAci(Integer.parseInt(f[2])).getCompressed();
					for (int i = 0; i < r.flags.length; i++)
						r.flags[i] = f[3].indexOf(FLAG_LETTERS.charAt(i)) >= 0;
					r.comment = f.length > 4 ? f[4] : "";
					break;
				}
				case "block":
					add(BLOCKS, f[1]);
					break;
				case "insert":
					inserts.add(new long[] { find(BLOCKS, f[1]), find(LAYERS, f[2]) });
					break;
				case "current":
					currentName = f[1];
					break;
				}
			}
			current = find(LAYERS, currentName);
			return true;
		}
		catch (RuntimeException e)
		{
			clear(NEW_DRAWING);
			return false;
		}
	}

	public static synchronized boolean save(String path)
	{
		StringBuilder out = new StringBuilder("tilemode\t" + (tileMode ? 1 : 0) + "\n");
		for (Rec r : objects.values())
		{
			if (r.owner == BLOCKS)
			{
				out.append("block\t").append(r.name).append('\n');
				continue;
			}
			GeColor color = new GeColor(r.color);
			StringBuilder flags = new StringBuilder();
			for (int i = 0; i < r.flags.length; i++)
				if (r.flags[i])
					flags.append(FLAG_LETTERS.charAt(i));
			out.append("layer\t").append(r.name).append('\t').append(color.isAci() ? Integer.toString(color.aci()) : String.format("#%06X", r.color & 0xffffff))
					.append('\t').append(flags.length() == 0 ? "-" : flags).append('\t').append(r.comment == null ? "" : r.comment).append('\n');
		}
		for (long[] insert : inserts)
			out.append("insert\t").append(objects.get(insert[0]).name).append('\t').append(objects.get(insert[1]).name).append('\n');
		out.append("current\t").append(objects.get(current).name).append('\n');

		try
		{
			Files.write(Paths.get(path), out.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
