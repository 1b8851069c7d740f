package com.nornetec.booga.application.activity;

/**
 * An activity that names the res/raw page its web view fragment shows.
 */
public interface ViewNameSupport {

    String getFile();
}
