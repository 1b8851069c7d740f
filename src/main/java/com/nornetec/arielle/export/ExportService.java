package com.nornetec.arielle.export;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.export.impl.ExportParameters;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;

/**
 * Turns result package models into report bytes, either an html report or raw xml. Packages that
 * could not be exported are reported through getErrors, which maps each such package model to its
 * message.
 */
public interface ExportService {
  /**
   * Exports result packages as html report.
   *
   * @param resultPackages Models of the packages to export.
   * @param params Export parameters. See {@link ExportParameters} for details.
   * @return Byte array containing the html report.
   */
  byte[] exportAsHtml(ImmutableList<ResultPackageAsModels> resultPackages, ExportParameters params);

  /**
   * Exports result packages as raw xml data.
   *
   * @param resultPackages Models of the packages to export.
   * @param params Export parameters. See {@link ExportParameters} for details.
   * @return Byte array containing the xml report.
   */
  byte[] exportAsXml(ImmutableList<ResultPackageAsModels> resultPackages, ExportParameters params);

  /**
   * Deprecated function for exporting as html.
   */
  @Deprecated
  byte[] exportAsHtml(String filePathToResultPackage, String resultxml);
  
  /**
   * Gets mapping from a result package to an error message, if the package
   * could not be exported.
   * 
   * @return Mapping from result package to an error message.
   */
  ImmutableMap<ResultPackageAsModels, String> getErrors();
}
