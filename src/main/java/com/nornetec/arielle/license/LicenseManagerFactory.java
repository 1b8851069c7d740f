/*
 * Lazily builds one shared LicenseManagerImpl. It chooses the product and key file handler by
 * probing the class loader for known handler implementations, in a fixed order.
 */
package com.nornetec.arielle.license;

import com.nornetec.arielle.model.types.Product;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerFactory {
  private static final Logger logger = LoggerFactory.getLogger(LicenseManagerFactory.class);
  private static LicenseManager licenseManager = null;
  private static Product product = Product.UNKNOWN;
  private static LicenseKeyFileHandler keyFileHandler = null;

  /**
   * The first call probes and constructs the manager. Every later call returns that same instance,
   * even if the probe found no handler.
   */
  public static LicenseManager getLicenseManager() {
    if (licenseManager == null) {
      initializeLicenseManager();
      logger.debug("Creating new license manager for product " + product.getShortName());
      licenseManager = new LicenseManagerImpl(product, keyFileHandler);
    }

    return licenseManager;
  }

  // Picks the product from whichever key file handler implementation is on the classpath.
  private static void initializeLicenseManager() {
    ClassLoader classLoader = LicenseManagerFactory.class.getClassLoader();

    try {
      // A failed load or instantiation is ignored so the next candidate can be tried. The class
      // needs an accessible no-argument constructor for newInstance.
      final Class<?> dmKeyHandlerClass = classLoader.loadClass("com.nornetec.dmandroid.application.service.LicenseKeyFileHandlerImpl");
      keyFileHandler = (LicenseKeyFileHandler) dmKeyHandlerClass.newInstance();
      product = Product.DM_ANDROID;
      logger.debug("Found 3dma keyfilehandler");
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
    }

    // The second candidate is tried only when the first produced no handler, so the first one wins
    // if both are present.
    if (keyFileHandler == null) {
      try {
        final Class<?> pcmKeyHandlerClass = classLoader.loadClass("com.nornetec.gypsum.util.LicenseKeyFileHandlerImpl");
        keyFileHandler = (LicenseKeyFileHandler) pcmKeyHandlerClass.newInstance();
        product = Product.PCM_ANDROID;
        logger.debug("Found pcma keyfilehandler");
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      }
    }

    // If neither is found, the handler stays null and the product stays UNKNOWN, so the manager
    // cannot persist or restore keys.
    if (keyFileHandler == null) {
      logger.error("Found no keyfilehandler");
    }
  }
}
