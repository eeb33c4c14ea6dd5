package com.syretix.cad.gx;

/**
 * Conversions of the values that the engine hands back.
 */
public class jconv
{
	public static boolean getBoolean(Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value;

		return value instanceof Number && ((Number) value).doubleValue() != 0;
	}

	/**
	 * A missing or non-numeric handle gives 0, which is never a valid handle.
	 */
	public static long getHandle(Object value)
	{
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public static String getString(Object value)
	{
		return value == null ? null : value.toString();
	}

	public static int getInt(Object value)
	{
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
