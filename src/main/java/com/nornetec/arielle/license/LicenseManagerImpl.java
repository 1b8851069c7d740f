/*
 * Holds the current license for one product and works out what a key grants. A key is decoded with
 * the product's secret and matched against predefined license data, which is loaded once from the
 * classpath. The match is checked against the entry's start and end dates and turned into a
 * LicenseInfo; any failure falls back to a basic license for the product. The result is cached in
 * licenseInfo, listeners receive its key, and the key is persisted through the key file handler.
 * getLicenseInfo restores a stored key only while nothing is cached.
 */
package com.nornetec.arielle.license;

import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.arielle.license.model.LicenseInfoImpl;
import com.nornetec.arielle.license.model.LicenseType;
import com.nornetec.arielle.license.model.ParsedLicenseKey;
import com.nornetec.arielle.model.types.Product;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerImpl implements LicenseManager {

  private static final Logger logger = LoggerFactory.getLogger(LicenseManagerImpl.class);
  /**
   * Secret passed to the key service for each product. A product missing here, such as UNKNOWN,
   * gets an empty secret from getSecret.
   */
  private static ImmutableMap<Product, String> productSecrets =
      new ImmutableMap.Builder<Product, String>().put(Product.DM_ANDROID,
          "DM_ANDROID_SECRET_PLACEHOLDER")
          .put(Product.PCM_ANDROID, "PCM_ANDROID_SECRET_PLACEHOLDER")
          .build();
  private static final String PLAYSTORE_VERSION_STR = "3DMark";
  private static final String DEVELOPMENT_VERSION_STR = "Internal test version";
  private static final String PLAIN_KEY_FORMAT = "\\w{3}-\\w{3}-\\w{5}-\\w{5}-\\w{5}-\\w{5}";

  private final Product product;
  private ImmutableList<LicenseInfo> licenseData = null;
  private LicenseKeyService licenseKeyService = new LicenseKeyServiceImpl();
  /**
   * Null until the first register or getLicenseInfo call, and set from then on.
   */
  private LicenseInfo licenseInfo = null;
  private final LicenseKeyFileHandler keyFileHandler;
  private List<LicenseKeyChangeListener> keyChangeListeners =
      new ArrayList<LicenseKeyChangeListener>();

  public LicenseManagerImpl(Product forProduct, LicenseKeyFileHandler keyfileHandler) {
    this.product = forProduct;
    this.keyFileHandler = keyfileHandler;
  }

  @Override
  public boolean registerLicenseKey(String keyString) {
    if (keyString != null && keyString.length() > 1) {
      logger.info("registering license key");
    }

    ParsedLicenseKey licenseKey = licenseKeyService.getLicenseKey(keyString, getSecret(product));

    // When the key cannot be parsed, the previously cached license stays in place. A parsed key
    // whose template fails the date check sets this to null, which the basic fallback below then
    // covers.
    if (licenseKey != null) {
      licenseInfo = getLicenseInfoFromPredefinedKeys(licenseKey);
    }

    // if no license found generate basic license
    if (licenseInfo == null) {
      licenseInfo = new LicenseInfoImpl(product);
    }

    // Listeners receive the key of the license that was kept, which can be a basic license's key
    // rather than keyString.
    for (LicenseKeyChangeListener listener : keyChangeListeners) {
      listener.keyChanged(getLicenseInfo().getLicenseKey().getKey());
    }

    // The key is stored even when registration fell back to a basic license.
    storeKey(licenseInfo.getLicenseKey().getKey());

    logger.debug("returning license: " + licenseInfo.toString());
    return licenseInfo.getLicenseKey().isRegistedLicense();
  }
  /**
   * Follows the same flow as the one-argument form, but stores the key through the given handler
   * instead of the one set at construction. That handler must be non-null.
   */
  @Override
  public boolean registerLicenseKey(LicenseKeyFileHandler keyFileHandler, String keyString) {
    if (keyString != null && keyString.length() > 1) {
      logger.info("registering license key");
    }

    ParsedLicenseKey licenseKey = licenseKeyService.getLicenseKey(keyString, getSecret(product));

    if (licenseKey != null) {
      licenseInfo = getLicenseInfoFromPredefinedKeys(licenseKey);
    }

    // if no license found generate basic license
    if (licenseInfo == null) {
      licenseInfo = new LicenseInfoImpl(product);
    }

    for (LicenseKeyChangeListener listener : keyChangeListeners) {
      listener.keyChanged(getLicenseInfo().getLicenseKey().getKey());
    }

    keyFileHandler.storeKey(licenseInfo.getLicenseKey().getKey());

    logger.debug("returning license: " + licenseInfo.toString());
    return licenseInfo.getLicenseKey().isRegistedLicense();
  }

  @Override
  public LicenseInfo getLicenseInfo() {
    logger.debug("getting license info");
    // Runs only while no license is cached. Without a handler, restoreKey gives an empty string,
    // and a key that cannot be parsed leads to a basic license.
    if (licenseInfo == null) {
      logger.debug("trying to restore an old key");
      String key = restoreKey();
      ParsedLicenseKey licenseKey = licenseKeyService.getLicenseKey(key, getSecret(product));

      if (licenseKey != null) {
        logger.debug("restored an old key");
        licenseInfo = getLicenseInfoFromPredefinedKeys(licenseKey);
      }

      if (licenseInfo == null) {
        logger.debug("creating a new key of type BASIC");
        licenseInfo = new LicenseInfoImpl(product);
      }
    }
    logger.debug("returning license: " + licenseInfo.toString());
    return licenseInfo;
  }

  private boolean isPlainKey(String key) {
    return key != null && key.matches(PLAIN_KEY_FORMAT);
  }

  /**
   * Callers pass a non-null key, because its hashed key feeds the watermark. The template supplies
   * dates and options, while the new LicenseInfoImpl carries the parsed key itself. Returns null
   * when the template's date window excludes now.
   */
  private LicenseInfo getLicenseInfoFromPredefinedKeys(ParsedLicenseKey key) {
    LicenseInfo retVal = null;

    LicenseInfo template = null;

    // Check from predefined license data
    if (key != null) {
      template = getLicenseInfo(key);
    }

    // No predefined keys found, use basic license
    if (template == null) {
      template = new LicenseInfoImpl(product);
    }

    if (licenseConstraintsOk(template)) {
      retVal =
          new LicenseInfoImpl(key, getWatermarkFromHashedKey(key.getHashedKey()),
              template.getStartDate(), template.getEndDate(), template.getOptions());
    }

    return retVal;
  }

  // Find license info. Tries to match two cases.
  // 1) A license with the same hashed key
  // 2) A PRO license, matched by type
  private LicenseInfo getLicenseInfo(ParsedLicenseKey key) {

    ImmutableList<LicenseInfo> licenseData = getLicenseData();

    // An entry whose hashed key equals the key's hashed key wins even if the types differ.
    // Otherwise a PRO key takes the first PRO entry, and a DEV or BASIC key with no hash match
    // gets null.
    for (LicenseInfo license : licenseData) {
      if (license.getLicenseKey().getHashedKey().equals(key.getHashedKey())) {
        return license;
      }
    }

    // match type
    for (LicenseInfo license : licenseData) {
      if (key.getLicenseType() == LicenseType.PRO
          && key.getLicenseType() == license.getLicenseKey().getLicenseType()) {
        return license;
      }
    }

    return null;
  }

  @Override
  public void addKeyChangeListener(LicenseKeyChangeListener listener) {
    keyChangeListeners.add(listener);
  }

  /**
   * Without a handler, nothing is persisted and false is returned.
   */
  protected boolean storeKey(String key) {
    if (keyFileHandler != null) {
      return keyFileHandler.storeKey(key);
    } else {
      return false;
    }
  }

  protected String restoreKey() {
    if (keyFileHandler != null) {
      return keyFileHandler.restoreKey();
    } else {
      return "";
    }
  }

  /**
   * Loaded once per manager. An empty list is cached too, so a missing data file is not read
   * again.
   */
  private synchronized ImmutableList<LicenseInfo> getLicenseData() {
    if (licenseData == null) {
      licenseData = new LicenseDataLoader().load(product);
    }

    return licenseData;
  }

  private boolean licenseConstraintsOk(LicenseInfo license) {
    Date now = new Date(System.currentTimeMillis());
    // Both comparisons are strict: a license is valid only while start < now < end, so a now equal
    // to either bound counts as outdated.
    final boolean hasStarted = now.after(license.getStartDate());
    final boolean hasntEnded = now.before(license.getEndDate());

    final boolean licenseOutdated = !(hasStarted && hasntEnded);

    if (licenseOutdated) {
      logger.error("license " + license.getLicenseKey().getKey() + " outdated");
    }

    return !licenseOutdated;
  }

  private String getWatermarkFromHashedKey(String hashedKey) {
    String retVal = "";

    if (hashedKey != null) {
      // The watermark is the first five characters of the hashed key, or all of it if shorter:
      // abcdefg gives abcde, and abc gives abc.
      retVal = hashedKey.substring(0, Math.min(5, hashedKey.length()));
    }

    return retVal;
  }

  private String getSecret(Product product) {
    String secret = "";

    if (productSecrets.containsKey(product)) {
      secret = productSecrets.get(product);
    }

    return secret;
  }

}
