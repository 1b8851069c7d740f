package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.ResultType;

/**
 * A typed score of one pass: the export and UI names come from the result type.
 */
public class PassResultTypeKeyImpl implements PassResultTypeKey {

  private final int pass;
  private final ResultType resultType;

  public PassResultTypeKeyImpl(int pass, ResultType resultType) {
    this.pass = pass;
    this.resultType = resultType;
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
    return pass;
  }

  public ResultType getResultType() {
    return resultType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PassResultTypeKeyImpl)) return false;
    PassResultTypeKeyImpl that = (PassResultTypeKeyImpl) o;
    return pass == that.pass && resultType == that.resultType;
  }

  @Override
  public int hashCode() {
    return 31 * pass + System.identityHashCode(resultType);
  }

  @Override
  public String toString() {
    return resultType + "[" + pass + "]";
  }
}
