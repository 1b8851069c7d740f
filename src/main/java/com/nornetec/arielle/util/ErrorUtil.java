package com.nornetec.arielle.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.BenchmarkRunError;

/**
 * The error a finished run reports to the page: a key for the error dialog's title (the error's
 * status, or GENERIC_ERROR) and the message.
 */
public final class ErrorUtil {
  private ErrorUtil() {
  }

  public static class ErrorMessage {
    private final String title;
    private final String message;

    @JsonCreator
    public ErrorMessage(@JsonProperty("title") String title, @JsonProperty("message") String message) {
      this.title = title;
      this.message = message;
    }

    public String getTitle() {
      return title;
    }

    public String getMessage() {
      return message;
    }
  }

  public static ErrorMessage getErrorMessage(BenchmarkRunError error) {
    if (error == null) {
      return new ErrorMessage("GENERIC_ERROR", "GENERIC_ERROR_DESC");
    }
    return new ErrorMessage(error.getStatus().name(), error.getMessage());
  }
}
