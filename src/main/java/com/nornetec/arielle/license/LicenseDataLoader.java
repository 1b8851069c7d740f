/*
 * Loads the predefined license list for a product from a JSON classpath resource. getLicenseData
 * reads and deserializes the file, and load copies its entries into an immutable list. When
 * nothing could be read, the list is empty.
 */
package com.nornetec.arielle.license;

import com.nornetec.arielle.license.model.LicenseData;
import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDataLoader {

  private static final String LICENSE_DATA_FILENAME = "license_data.json";
  private static final Logger logger = LoggerFactory.getLogger(LicenseDataLoader.class);

  /**
   * A null LicenseData or a null info list gives an empty list. beta counts the entries only for
   * the debug log.
   */
  ImmutableList<LicenseInfo> load(Product product) {
    int beta = 0;

    ImmutableList.Builder<LicenseInfo> builder = ImmutableList.builder();
    LicenseData licensedata = getLicenseData(product);

    if (licensedata != null && licensedata.getLicenseInfos() != null) {
      for (LicenseInfo license : licensedata.getLicenseInfos()) {
        builder.add(license);
        beta++;
      }
    }

    logger.debug("read {} licenses from licensedata", beta);
    return builder.build();
  }

  public LicenseData getLicenseData(Product product) {
    LicenseData licenseData = new LicenseData();
    // The leading slash makes the lookup absolute from the classpath root. A short name of abc
    // resolves to /productdb/abc/license_data.json.
    String path = String.format(Locale.ROOT, "/productdb/%s/%s", product.getShortName(),
        LICENSE_DATA_FILENAME);

    logger.debug("trying to load licensedata for product {} from {}", product.getShortName(), path);
    InputStream is = getClass().getResourceAsStream(path);

    // A missing resource or any read or parse failure is logged, and the default-constructed
    // LicenseData is returned instead of an exception.
    if (is == null) {
      logger.error("missing license data in productdb for product " + product.getShortName()
          + ", tried " + path);
    } else {
      try {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        String licenseDataJson = CharStreams.toString(reader);
        licenseData = JsonUtil.deserialize(licenseDataJson, LicenseData.class);
      } catch (Exception e) {
        logger.error("license data reading failure", e);
      }
    }
    return licenseData;
  }
}
