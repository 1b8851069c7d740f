package com.nornetec.booga.files;

/**
 * A file reached through Files. Reading a file that does not exist throws an unchecked exception.
 */
public interface FileHandle {

    boolean exists();

    byte[] readBytes();

    String readString(String charset);
}
