/*
 * Keys a score by pass index and result type, taking its export and UI names from the result type;
 * equals and hashCode make it usable as a map or set key.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.ResultType;

public class PassResultTypeKeyImpl implements PassResultTypeKey {
  private final int passIndex;
  private final ResultType resultType;

  public PassResultTypeKeyImpl(int passIndex, ResultType resultType) {
    this.passIndex = passIndex;
    this.resultType = resultType;
  }

  public ResultType getResultType() {
    return resultType;
  }

  @Override
  public String getExportName() {
    return resultType.getXmlExportName();
  }

  @Override
  public String getUiName() {
    return resultType.getUiName();
  }

  @Override
  public int getPassIndex() {
    return passIndex;
  }

  @Override
  public boolean equals(Object o) {
    // Both the pass index and the very same resultType object must match, so (0, T) and (-1, T)
    // are different keys.
    return o instanceof PassResultTypeKeyImpl && ((PassResultTypeKeyImpl) o).passIndex == passIndex
        && ((PassResultTypeKeyImpl) o).resultType == resultType;
  }

  @Override
  public int hashCode() {
    return passIndex * 31 + resultType.hashCode();
  }
}
