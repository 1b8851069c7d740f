package com.nornetec.booga.nativewrapper;

/**
 * The native side of a native workload: its frame rates, result and exit.
 */
public interface NativeWrapperInterface {

    void requestExit();

    float getPlayerTime();

    float getCurrentFps();

    String getErrorMessage();

    String getResult();

    float getAverageFps();
}
