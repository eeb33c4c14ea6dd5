package com.syretix.cad.gx;

/**
 * A result or error handler for an asynchronous engine call.
 */
public interface ICallback
{
	Object call(Object... args);
}
