package com.nornetec.arielle.util;

public final class WordUtils {
  private WordUtils() {
  }

  /**
   * Upper-cases the first letter of each space separated word.
   */
  public static String capitalizeWords(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    boolean start = true;
    for (char c : s.toCharArray()) {
      sb.append(start ? Character.toUpperCase(c) : c);
      start = c == ' ';
    }
    return sb.toString();
  }

  /**
   * "PcmaWorkScore" gives "Pcma Work Score".
   */
  public static String camelCaseToWords(String s) {
    return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
  }
}
