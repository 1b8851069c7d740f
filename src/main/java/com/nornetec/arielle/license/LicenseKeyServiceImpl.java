/*
 * Turns a license key string into a ParsedLicenseKey by decoding it with a secret supplied by the
 * caller and mapping the decoded product and type codes to enums. getLicenseKey delegates to
 * parseKey. parseKey returns null when the key decodes as invalid or when decoding throws
 * IllegalArgumentException. Unknown codes do not fail: they map to Product.UNKNOWN and
 * LicenseType.BASIC.
 */
package com.nornetec.arielle.license;

import com.nornetec.arielle.license.model.LicenseKey;
import com.nornetec.arielle.license.model.LicenseType;
import com.nornetec.arielle.license.model.ParsedLicenseKey;
import com.nornetec.arielle.license.model.genericalgorithm.GenericAlgorithmLicenseKey;
import com.nornetec.arielle.model.types.Product;
import com.google.common.collect.ImmutableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyServiceImpl implements LicenseKeyService {
  /*******************************************************************************
   * Private members
   ******************************************************************************/
  private final static String TAG = "LicenseKeyServiceImpl";
  private static final Logger logger = LoggerFactory.getLogger(LicenseKeyServiceImpl.class);
  private static final String CHARSET_NAME = "UTF-8";

  private static ImmutableMap<Product, String> productSecrets =
      new ImmutableMap.Builder<Product, String>().put(Product.DM_ANDROID, "DM_ANDROID_SECRET_PLACEHOLDER")
          .put(Product.PCM_ANDROID, "PCM_ANDROID_SECRET_PLACEHOLDER")
          .build();

  /**
   * Product codes read from a decoded key. The lookup is an exact, case-sensitive String match.
   */
  private static ImmutableMap<String, Product> productIdentifiers =
      new ImmutableMap.Builder<String, Product>()
          .put("3DA", Product.DM_ANDROID)
          .put("PCMA", Product.PCM_ANDROID)
          .build();

  /**
   * License type codes read from a decoded key. Any code not listed here falls back to BASIC in
   * parseLicenseType.
   */
  private static ImmutableMap<String, LicenseType> licenseTypeIdentifiers =
      new ImmutableMap.Builder<String, LicenseType>()
          .put("DEV", LicenseType.DEV)
          .put("PRO", LicenseType.PRO)
          .build();

  /*******************************************************************************
   * public methods
   ******************************************************************************/
  @Override
  public boolean isValidKey(String keyString) {
    throw new RuntimeException("LicenseKeyServiceImpl.isValidKey() not yet implemented");
  }

  /**
   * The caller chooses the secret. The result is null when the key cannot be decoded or is
   * invalid.
   */
  @Override
  public ParsedLicenseKey getLicenseKey(String keyString, String secret) {
    return parseKey(keyString, secret);
  }

  @Override
  public String getPlainKey(String keyString) {
    throw new RuntimeException("LicenseKeyServiceImpl.getPlainKey() not yet implemented");
  }

  /*******************************************************************************
   * private methods
   ******************************************************************************/
  private ParsedLicenseKey parseKey(String hashedKey, String secret) {
    ParsedLicenseKey parsedKey = null;

    try {
      // valueOf decodes the key with the secret. An IllegalArgumentException thrown here is caught
      // below, and the method then returns null.
      LicenseKey licenseKey = GenericAlgorithmLicenseKey.valueOf(hashedKey, secret);
      if (licenseKey.isValid() == false) {
        logger.error("License key " + hashedKey + " is not valid");
      } else {
        Product product = parseProduct(licenseKey.getProductCode());
        LicenseType type = parseLicenseType(licenseKey.getTypeCode());
        // The decoded key string and hash are passed on unchanged, together with the mapped
        // product and type.
        parsedKey = new ParsedLicenseKey(product, type, licenseKey.getKeyString(), licenseKey.getSha512Base64Hash());
        logger.debug("Parsed licensekey");
      }
    } catch (IllegalArgumentException e) {
      // only log when hashedKey is not null or empty
      if (hashedKey != null && hashedKey.isEmpty() == false) {
        logger.error("Failed parsing license key " + hashedKey);
      }
    }

    // parsedKey stays null on both the invalid path and the exception path, so callers test for
    // null rather than catching.
    return parsedKey;
  }

  private Product parseProduct(String productCode) {
    // Defaults to UNKNOWN. For example, a code of PCMA maps to PCM_ANDROID, while an unlisted code
    // stays UNKNOWN.
    Product product = Product.UNKNOWN;

    if (productIdentifiers.containsKey(productCode)) {
      product = productIdentifiers.get(productCode);
    }

    return product;
  }

  private LicenseType parseLicenseType(String licenseCode) {
    // Defaults to BASIC. Only the DEV and PRO codes are recognized.
    LicenseType licenseType = LicenseType.BASIC;

    if (licenseTypeIdentifiers.containsKey(licenseCode)) {
      licenseType = licenseTypeIdentifiers.get(licenseCode);
    }

    return licenseType;
  }

  private String getSecret(Product product) {
    String secret = "";

    if (productSecrets.containsKey(product)) {
      secret = productSecrets.get(product);
    }

    return secret;
  }
}
