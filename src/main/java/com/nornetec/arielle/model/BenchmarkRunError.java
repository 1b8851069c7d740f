/*
 * Immutable pairing of a status with a message; toString prints the status, a colon and then the
 * message.
 */
package com.nornetec.arielle.model;

/**
 * An error that ended or spoiled a run.
 */
public class BenchmarkRunError {
  private final Status status;
  private final String message;

  public BenchmarkRunError(Status status, String message) {
    this.status = status;
    this.message = message;
  }

  public Status getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return status + ": " + message;
  }
}
