/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package com.nornetec.arielle.util;

public class ResourceNotFoundException extends RuntimeException {
  public ResourceNotFoundException(String message) {
    super(message);
  }
}
