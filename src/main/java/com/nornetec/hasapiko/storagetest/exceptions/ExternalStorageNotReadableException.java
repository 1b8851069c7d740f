/*
 * Checked exception with an empty body, so it has only the implicit no-argument constructor and a
 * null message.
 */
package com.nornetec.hasapiko.storagetest.exceptions;

public class ExternalStorageNotReadableException extends Exception
{
	
}
