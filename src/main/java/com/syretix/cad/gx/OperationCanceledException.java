package com.syretix.cad.gx;

/**
 * Thrown by a progress report once the user has cancelled the operation.
 */
public class OperationCanceledException extends Exception
{
	public OperationCanceledException()
	{
	}
}
