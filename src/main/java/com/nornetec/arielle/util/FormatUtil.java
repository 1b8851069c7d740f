package com.nornetec.arielle.util;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Number formatting that does not depend on the default locale ('.' as decimal separator).
 */
public final class FormatUtil {
  private FormatUtil() {
  }

  public static String toIntegerString(long value) {
    return Long.toString(value);
  }

  public static String to1DecimalString(double value) {
    return String.format(Locale.ROOT, "%.1f", value);
  }

  public static String to2DecimalString(double value) {
    return String.format(Locale.ROOT, "%.2f", value);
  }

  /**
   * The shortest plain form, without exponent or trailing zeros ("1234.5", "100").
   */
  public static String toPlainString(double value) {
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }
}
