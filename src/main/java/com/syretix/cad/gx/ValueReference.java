package com.syretix.cad.gx;

/**
 * A mutable holder, so that anonymous classes can change a value of their caller.
 */
public class ValueReference<T>
{
	public T value;

	public ValueReference(T value)
	{
		this.value = value;
	}
}
