/*
 * A fixed key holding a pass index and one name, which serves as both the export name and the UI
 * name.
 */
package com.nornetec.arielle.export.impl;

import com.nornetec.arielle.model.PassResultTypeKey;

public class UntypedPassResultTypeKeyImpl implements PassResultTypeKey {

  private final int pass;
  private final String name;

  public UntypedPassResultTypeKeyImpl(int pass, String name) {
    this.pass = pass;
    this.name = name;
  }

  @Override
  public String getExportName() {
    return name;
  }

  @Override
  public String getUiName() {
    return name;
  }

  @Override
  public int getPassIndex() {
    return pass;
  }

}
