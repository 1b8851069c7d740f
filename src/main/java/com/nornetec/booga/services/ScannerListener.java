package com.nornetec.booga.services;

/**
 * Told when the media scan of a stored result file has finished.
 */
public interface ScannerListener {

    void scanningFinished();
}
