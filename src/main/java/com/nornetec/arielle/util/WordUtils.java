package com.nornetec.arielle.util;

public final class WordUtils {
  private WordUtils() {
  }

  /**
   * "PcmaWorkScore" gives "Pcma Work Score".
   */
  public static String camelCaseToWords(String s) {
    return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
  }
}
