/*
 * Read-only view of one licence: the feature flags it grants, its product and type, its parsed
 * key, its start and end dates, its watermark and its options.
 */
package com.nornetec.arielle.license.model;

import com.nornetec.arielle.model.types.Product;

import java.util.Date;
import java.util.List;

public interface LicenseInfo {
  boolean isEnableOnlineTracking();

  boolean isDefaultAutoSubmitAllowed();

  boolean useDevServices();

  boolean isNetworkUseAllowed();

  boolean isCustomRunAllowed();

  boolean isRegisteredLicense();

  Product getCurrentProduct();

  LicenseType getLicenseType();

  ParsedLicenseKey getLicenseKey();

  Date getStartDate();

  Date getEndDate();

  String getWatermark();

  List<LicenseOption> getOptions();

  boolean isOptionAllowed(LicenseOption option);
}
