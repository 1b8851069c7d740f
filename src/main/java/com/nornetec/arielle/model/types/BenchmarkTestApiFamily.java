package com.nornetec.arielle.model.types;

/**
 * The programming interface family a test uses on one product (the value of a test's
 * benchmarkTestApiFamilyMapping in the test database).
 */
public enum BenchmarkTestApiFamily {
  UNKNOWN, ANDROID, OPENGL_ES, DIRECTX
}
