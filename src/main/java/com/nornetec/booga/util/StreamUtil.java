/*
 * Converts strings to UTF-8 byte streams and Guava byte sources; DebugUtil uses
 * stringToInputStream to return an error message in place of log output.
 */
package com.nornetec.booga.util;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StreamUtil {

    public static final ByteSource NEW_LINE_BYTE_SOURCE = asByteSource("\n");

    public static InputStream stringToInputStream(String input) {
        return new ByteArrayInputStream(input.getBytes(Charsets.UTF_8));
    }

    public static ByteSource asByteSource(String input) {
        return ByteSource.wrap(input.getBytes(Charsets.UTF_8));
    }

}
