/*
 * Millisecond stopwatch on System.nanoTime: since_ms measures from construction, and
 * sinceLastRead_ms from the previous read of either kind, because every read updates last_ns.
 */
package com.nornetec.haka.phototest.helpers;

public class TimeStamp
{
	private final long t0_ns;
	private long last_ns;
	public TimeStamp() {
		t0_ns = System.nanoTime();
		last_ns = t0_ns;
	}
	public float since_ms() {
		return since_ns(t0_ns) * 1e-6f;
	}
	public float sinceLastRead_ms() {
		return since_ns(last_ns) * 1e-6f;
	}
	private long since_ns(long base_ns) {
		last_ns = System.nanoTime();
		return last_ns - base_ns;
	}
}
