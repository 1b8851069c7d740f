package com.nornetec.arielle.export;

import com.a.a.c.bm;
import com.a.a.c.bo;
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
  byte[] exportAsHtml(bm<ResultPackageAsModels> resultPackages, ExportParameters params);

  /**
   * Exports result packages as raw xml data.
   *
   * @param resultPackages Models of the packages to export.
   * @param params Export parameters. See {@link ExportParameters} for details.
   * @return Byte array containing the xml report.
   */
  byte[] exportAsXml(bm<ResultPackageAsModels> resultPackages, ExportParameters params);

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
  bo<ResultPackageAsModels, String> getErrors();
}
