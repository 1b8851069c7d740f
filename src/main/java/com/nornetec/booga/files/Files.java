package com.nornetec.booga.files;

/**
 * Access to the app's files: absolute paths on the file system and internal (bundled asset) paths.
 */
public interface Files {

    FileHandle absolute(String path);

    FileHandle internal(String path);
}
