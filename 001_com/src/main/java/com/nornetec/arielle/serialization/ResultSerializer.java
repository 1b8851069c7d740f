package com.nornetec.arielle.serialization;

import com.nornetec.arielle.model.BenchmarkRunState;

import org.w3c.dom.Document;

/**
 * Reads a result document into a run state.
 */
public interface ResultSerializer {

    BenchmarkRunState deserializeDocument(Document document);
}
