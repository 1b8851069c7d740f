package com.nornetec.arielle.export.impl;

import com.nornetec.arielle.resultpackage.ResultPackageAsModels;

/**
 * Builds one ExportJsonModel from a package model and the export parameters.
 */
public interface ExportJsonService {

  /**
   * Creates json model object of the exported package.
   *
   * @param model Model of the package that is exported.
   * @param params Export parameters. See {@link ExportParameters} for details.
   */
  ExportJsonModel createExportJsonModel(ResultPackageAsModels model, ExportParameters params);

}
