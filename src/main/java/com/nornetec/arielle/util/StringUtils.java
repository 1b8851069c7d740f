/*
 * Null-tolerant emptiness checks, and joins of a whole list, a whole array or a slice of a list.
 */
package com.nornetec.arielle.util;

import java.util.Arrays;
import java.util.List;

public final class StringUtils {
  private StringUtils() {
  }

  public static boolean isEmptyOrNull(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isNotEmpty(String s) {
    return !isEmptyOrNull(s);
  }

  public static String join(String separator, String[] parts) {
    return join(separator, Arrays.asList(parts));
  }

  public static String join(String separator, List<String> parts) {
    return join(separator, parts, 0, parts.size());
  }

  /**
   * Joins count parts starting at from.
   */
  public static String join(String separator, List<String> parts, int from, int count) {
    StringBuilder sb = new StringBuilder();
    // The separator goes before every part except the first, e.g. join(",", [a,b,c], 1, 2) gives
    // "b,c". A count of 0 gives "", and from+count past the list's end throws
    // IndexOutOfBoundsException.
    for (int i = from; i < from + count; i++) {
      if (i > from) {
        sb.append(separator);
      }
      sb.append(parts.get(i));
    }
    return sb.toString();
  }
}
