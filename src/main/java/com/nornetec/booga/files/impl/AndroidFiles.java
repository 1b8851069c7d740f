package com.nornetec.booga.files.impl;

import android.content.res.AssetManager;

import com.nornetec.booga.files.FileHandle;
import com.nornetec.booga.files.Files;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Files on Android: internal paths are the APK's assets, absolute paths the file system.
 */
public class AndroidFiles implements Files {

    private final AssetManager assets;
    private final String externalDirPath;

    public AndroidFiles(AssetManager assets) {
        this(assets, null);
    }

    public AndroidFiles(AssetManager assets, String externalDirPath) {
        this.assets = assets;
        this.externalDirPath = externalDirPath;
    }

    @Override
    public FileHandle absolute(final String path) {
        return new Handle(path) {
            @Override
            public boolean exists() {
                return new File(path).exists();
            }

            @Override
            InputStream open() throws IOException {
                return new FileInputStream(path);
            }
        };
    }

    @Override
    public FileHandle internal(final String path) {
        return new Handle(path) {
            @Override
            public boolean exists() {
                try {
                    open().close();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            InputStream open() throws IOException {
                return assets.open(path);
            }
        };
    }

    private abstract static class Handle implements FileHandle {
        private final String path;

        Handle(String path) {
            this.path = path;
        }

        abstract InputStream open() throws IOException;

        @Override
        public byte[] readBytes() {
            try (InputStream in = open()) {
                return ByteStreams.toByteArray(in);
            } catch (IOException e) {
                throw new RuntimeException("cannot read " + path, e);
            }
        }

        @Override
        public String readString(String charset) {
            try {
                return new String(readBytes(), charset);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
