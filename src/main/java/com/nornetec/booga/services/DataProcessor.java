package com.nornetec.booga.services;

import java.util.List;

/**
 * Reduces the records collected in a DataBuffer to one.
 */
public interface DataProcessor<T> {

    T filter(List<T> records);
}
