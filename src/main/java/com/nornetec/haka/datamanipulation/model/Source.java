/*
 * Enumerates the four input formats a data read can come from.
 */
package com.nornetec.haka.datamanipulation.model;

public enum Source {
	CSV, XML, JSON, PROTO;
}
