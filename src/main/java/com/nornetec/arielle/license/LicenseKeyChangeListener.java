/*
 * Callback interface whose single method is handed a key string.
 */
package com.nornetec.arielle.license;

public interface LicenseKeyChangeListener {
  void keyChanged(String key);
}
