package com.nornetec.chops.service;

/**
 * Data could not be fetched from the DLC repository.
 */
public class ChopsDataFetchingError extends RuntimeException {

    public ChopsDataFetchingError(String message, Throwable cause) {
        super(message, cause);
    }
}
