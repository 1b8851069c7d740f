/*
 * Holds the string constants for export: HTML template file names, a JSON placeholder token,
 * OpenCL device header labels, XML element names, and relative paths to the HTML support files
 * (styles, fonts, images and scripts).
 */
package com.nornetec.arielle.export.impl;

import com.google.common.collect.ImmutableList;

public final class ExportConstants {

  static final String HTML_TEMPLATE_DEFAULT = "index.html";
  /**
   * Takes one %s argument, so String.format with "2" gives index_2.html.
   */
  static final String HTML_TEMPLATE_DEFAULT_MULTI = "index_%s.html";
  static final String HTML_JSON_PLACEHOLDER_STRING = "${jsonData}";

  static final String OPENCL_11_HEADER = " OpenCL 1.1 Device";
  static final String OPENCL_12_HEADER = " OpenCL 1.2 Device";

  static final String RESULT_EXPORT_XML_ROOT_ELEM = "benchmark";
  static final String RESULT_EXPORT_XML_RESULTS_ELEM = "results";
  static final String RESULT_EXPORT_XML_RESULT_ELEM = "result";
  /**
   * This is the only public member; every other constant here is package-private and can be used
   * only inside this package.
   */
  public static final String RESULT_ERROR_ELEM = "error_message";

  static final ImmutableList<String> HTML_SUPPORT_FILE_PATHS = ImmutableList.<String>of(
      "css/orb.css",
      "fonts/droid_sans.ttf",
      "fonts/lato_black.ttf",
      "images/favicon.ico",
      "images/fm_logo.png",
      "images/fm_logo.svg",
      "images/PCMark8-logo-leaf.png",
      "images/result_icons.png",
      "js/main.js",
      "js/plugins.js");

}
