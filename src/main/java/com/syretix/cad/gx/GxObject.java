package com.syretix.cad.gx;

/**
 * An object held by the engine, known to Java only by its pointer.
 */
public class GxObject
{
	public final long pointer;

	public GxObject(long pointer)
	{
		this.pointer = pointer;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof GxObject && ((GxObject) other).pointer == pointer;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(pointer);
	}
}
