/*
 * Checked exception whose only constructor sets a fixed message saying emulated external storage
 * does not exist.
 */
package com.nornetec.hasapiko.storagetest.exceptions;

public class EmulatedExternalStorageNotFoundException extends Exception
{
	public EmulatedExternalStorageNotFoundException() {
		super("Emulated external storage does not exist.");
	}
}
