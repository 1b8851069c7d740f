package com.nornetec.arielle.util;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Date texts shown in exports.
 */
public final class DateUtils {

  private DateUtils() {
  }

  /**
   * A date and time as shown to people, e.g. "December 16 2026 03:10 PM".
   */
  public static String nornetecDateFormat(DateTime dateTime, Locale locale) {
    return dateTime.toString("MMMM d yyyy hh:mm a", locale);
  }
}
