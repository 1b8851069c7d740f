/*
 * Keeps one log file, with a fixed name inside a directory passed to
 * setInPlaceRollingLogFileLocation, which logToFile appends to and trims in place once it grows
 * past maxLogSize. Until a location is set, logToFile does nothing, and the input-stream getter
 * returns a stream holding an explanatory message instead of file contents. Trimming reads the
 * whole file, drops its first half-limit bytes and rewrites the rest between roll markers,
 * followed by the new message. Any exception while logging is ignored.
 */
package org.slf4j.impl;

import com.nornetec.booga.util.StreamUtil;
import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Hardcoded names of files & static methods for the rescue
 */
public class InPlaceRollingLogFile implements Serializable
{
	/**
	 * Null until a location is set; volatile so a location set on one thread is seen by logging on
	 * others.
	 */
	private static volatile File inPlaceRollingLogFile;

	static public final String BOOGA_SLF4J_LOG = "booga-slf4j-log.log";

	public static int maxLogSize = 1024 * 16;
	public static ByteSource LOG_ROLL_MARKER_START = ByteSource.wrap("\n= log rolled start =\n".getBytes(Charsets.UTF_8));
	public static ByteSource LOG_ROLL_MARKER_END = ByteSource.wrap("\n= log rolled end =\n".getBytes(Charsets.UTF_8));

	public static InputStream getInPlaceRollingLogFileInputStream()
	{
		if (inPlaceRollingLogFile == null)
		{
			return StreamUtil.stringToInputStream("No log file. Log file location was not set.");
		}

		try
		{
			return new FileInputStream(inPlaceRollingLogFile);
		}
		catch (FileNotFoundException e)
		{
			return StreamUtil.stringToInputStream("Error opening Log file " + inPlaceRollingLogFile + ":" + e.getMessage());
		}
	}

	public static void setInPlaceRollingLogFileLocation(File file)
	{
		inPlaceRollingLogFile = new File(file, BOOGA_SLF4J_LOG);
	}

	/**
	 * Logs to a log file that is updated in place - once it exceeds the specified size, old data is truncated
	 */
	public static void logToFile(String message)
	{
		// The field is read once so every step below works on the same file even if the location
		// changes meanwhile.
		final File inPlaceRollingLogFile1 = InPlaceRollingLogFile.inPlaceRollingLogFile;
		if (inPlaceRollingLogFile1 == null)
			return;
		try
		{
			if (inPlaceRollingLogFile1.exists())
			{
				if (inPlaceRollingLogFile1.length() > maxLogSize)
				{
					byte[] bytes = Files.asByteSource(inPlaceRollingLogFile1).read();
					int size = bytes.length;
					ByteSource currentDataAsInputStream = ByteSource.wrap(bytes);
					// The size is checked again on the bytes actually read; if it is not over the
					// limit, control falls through to a plain append.
					if (size > maxLogSize)
					{
						final int halfMax = maxLogSize / 2;
						// With maxLogSize 16384 and size 20000, halfMax is 8192, so bytes 8192 to
						// 19999 are kept.
						final ByteSource dataAsInputStreamWithoutBeginAndEnd = currentDataAsInputStream.slice(halfMax, size - halfMax);
						// No append mode here, so this overwrites the file with the trimmed
						// content.
						ByteSource.concat(
								LOG_ROLL_MARKER_START,
								dataAsInputStreamWithoutBeginAndEnd,
								LOG_ROLL_MARKER_END,
								StreamUtil.asByteSource(message),
								StreamUtil.NEW_LINE_BYTE_SOURCE).copyTo(Files.asByteSink(inPlaceRollingLogFile1));
						return;
					}
				}
			}

			ByteSource.concat(
					StreamUtil.asByteSource(message),
					StreamUtil.NEW_LINE_BYTE_SOURCE).copyTo(Files.asByteSink(inPlaceRollingLogFile1, FileWriteMode.APPEND));
		}
		catch (Exception e)
		{
			// we are the last resort - we can only ignore
		}
	}

	public static File getInPlaceRollingLogFile()
	{
		return inPlaceRollingLogFile;
	}
}
