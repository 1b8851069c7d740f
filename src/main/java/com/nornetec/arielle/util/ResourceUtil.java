/*
 * Loads classpath resources as UTF-8 strings, byte arrays, or Guava byte and char sources. Every
 * public method goes through tryGetByteSourceInternal, which reads the whole resource into memory.
 * The getters throw ResourceNotFoundException when a resource is absent, while tryGetByteSource
 * returns null instead. Without a class, paths resolve against ResourceUtil and must be absolute;
 * with any other class they must be relative and resolve against that class's package.
 */
package com.nornetec.arielle.util;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class ResourceUtil {
    /**
     * Passing ResourceUtil.class explicitly is treated exactly like the overloads without a class,
     * so it also demands an absolute path.
     */
    private static final Class<?> DEFAULT_BASE = ResourceUtil.class;

    @Nonnull
    public static String getResourceUtf8String(Class<?> clazz, String path) {
        try {
            return getCharSource(clazz, path).read();
        } catch (IOException e) {
            // Lookup errors such as ResourceNotFoundException or IllegalArgumentException pass
            // through unchanged; only an IOException from reading is wrapped here.
            throw new RuntimeException("Failed to get resource " + clazz.getCanonicalName() + " /: " + path);
        }
    }

    @Nonnull
    public static String getResourceUtf8String(String path) {
        try {
            return getCharSource(path).read();
        } catch (IOException e) {
            throw new RuntimeException("Failed to get resource " + path);
        }
    }

    @Nonnull
    public static byte[] getResourceBytes(Class<?> clazz, String path) {
        try {
            return getByteSource(clazz, path).read();
        } catch (IOException e) {
            throw new RuntimeException("Failed to get resource " + path);
        }
    }

    @Nonnull
    public static byte[] getResourceBytes(String path) {
        try {
            return getByteSource(path).read();
        } catch (IOException e) {
            throw new RuntimeException("Failed to get resource " + path);
        }
    }


    @Nonnull
    public static CharSource getCharSource(String path) {
        // The bytes are already held in memory, and decoding to UTF-8 happens each time the
        // returned CharSource is read.
        return getByteSourceInternal(DEFAULT_BASE, path).asCharSource(Charsets.UTF_8);
    }

    @Nonnull
    public static CharSource getCharSource(Class<?> clazz, String path) {
        return getByteSourceInternal(clazz, path).asCharSource(Charsets.UTF_8);
    }

    @Nonnull
    public static ByteSource getByteSource(String path) {
        return getByteSourceInternal(DEFAULT_BASE, path);
    }

    @Nonnull
    public static ByteSource getByteSource(Class<?> clazz, String path) {
        return getByteSourceInternal(clazz, path);
    }

    @CheckForNull
    public static ByteSource tryGetByteSource(String path) {
        return tryGetByteSourceInternal(DEFAULT_BASE, path);
    }

    @CheckForNull
    public static ByteSource tryGetByteSource(Class<?> clazz, String path) {
        return tryGetByteSourceInternal(clazz, path);
    }

    @Nonnull
    private static ByteSource getByteSourceInternal(Class<?> clazz, String path) {
        ByteSource result = tryGetByteSourceInternal(clazz, path);

        // Null means getResourceAsStream found nothing; turning it into an exception keeps the
        // non-null contract of the getters.
        if (result == null) {
            throw new ResourceNotFoundException("Resource not found: " + path + " class used as base " + clazz);
        }

        return result;
    }

    @CheckForNull
    private static ByteSource tryGetByteSourceInternal(Class<?> clazz, String path) {
        // Identity comparison, so only the exact ResourceUtil class counts as the default base.
        final boolean isDefaultBase = (clazz == DEFAULT_BASE);

        // These checks run before the try block, so their IllegalArgumentException reaches the
        // caller unwrapped.
        if (isDefaultBase && !path.startsWith("/")) {
            throw new IllegalArgumentException("Expected absolute resource path, but parameter does not start with /: " + path);
        }

        if (!isDefaultBase && path.startsWith("/")) {
            throw new IllegalArgumentException("Expected relative resource path, buth parameter is does not start with /: " + path);
        }

        // try-with-resources closes the stream even if copying fails, and it skips the close when
        // the stream is null.
        try (InputStream stream = clazz.getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }

            // Read the whole resource into memory so the returned source can be read repeatedly
            final ByteArrayOutputStream s = new ByteArrayOutputStream(8192);
            ByteStreams.copy(stream, s);
            return ByteSource.wrap(s.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException("Error loading resource " + path + " class used as base " + clazz, e);
        }
    }
}
