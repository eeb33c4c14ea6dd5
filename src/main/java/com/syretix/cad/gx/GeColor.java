package com.syretix.cad.gx;

/**
 * A colour in the engine's compressed form: top byte 0xC3 holds an ACI index in the low byte,
 * 0xC2 a true colour in the low 24 bits.
 */
public class GeColor
{
	private static final int ACI = 0xC3;
	private static final int[] FIXED = { 0x000000, 0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0xff00ff, 0xffffff, 0x808080, 0xc0c0c0 };
	private static final int[] LEVELS = { 255, 165, 127, 76, 38 };
	private static final int[] GREYS = { 0x33, 0x50, 0x69, 0x82, 0xbe, 0xff };

	private final int compressed;

	public GeColor(int compressed)
	{
		this.compressed = compressed;
	}

	public static GeColor fromAci(int aci)
	{
		return new GeColor(ACI << 24 | (aci & 0xff));
	}

	public boolean isAci()
	{
		return compressed >>> 24 == ACI;
	}

	public int aci()
	{
		return compressed & 0xff;
	}

	public int getRgb()
	{
		return 0xff000000 | (isAci() ? aciRgb(aci()) : compressed & 0xffffff);
	}

	public int getCompressed()
	{
		return compressed;
	}

	/**
	 * The standard ACI palette: 1-9 fixed, 10-249 24 hues 15 degrees apart, each in five
	 * brightnesses at full (even) and half (odd) saturation, 250-255 greys.
	 */
	private static int aciRgb(int i)
	{
		if (i < 10)
			return FIXED[i];
		if (i >= 250)
			return GREYS[i - 250] * 0x010101;

		int v = LEVELS[i % 10 / 2];
		int m = i % 2 == 0 ? 0 : v / 2;
		int hue = (i / 10 - 1) * 15;
		int rise = m + (v - m) * (hue % 60) / 60;
		int fall = m + (v - m) * (60 - hue % 60) / 60;

		int[] c = switch (hue / 60)
		{
		case 0 -> new int[] { v, rise, m };
		case 1 -> new int[] { fall, v, m };
		case 2 -> new int[] { m, v, rise };
		case 3 -> new int[] { m, fall, v };
		case 4 -> new int[] { rise, m, v };
		default -> new int[] { v, m, fall };
		};
		return c[0] << 16 | c[1] << 8 | c[2];
	}
}
