package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.ResultType;

<<<<<<< HEAD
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

=======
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

>>>>>>> core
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
<<<<<<< HEAD
    return pass;
  }

  public ResultType getResultType() {
    return resultType;
=======
    return passIndex;
>>>>>>> core
  }

  @Override
  public boolean equals(Object o) {
<<<<<<< HEAD
    if (this == o) return true;
    if (!(o instanceof PassResultTypeKeyImpl)) return false;
    PassResultTypeKeyImpl that = (PassResultTypeKeyImpl) o;
    return pass == that.pass && resultType == that.resultType;
=======
    return o instanceof PassResultTypeKeyImpl && ((PassResultTypeKeyImpl) o).passIndex == passIndex
        && ((PassResultTypeKeyImpl) o).resultType == resultType;
>>>>>>> core
  }

  @Override
  public int hashCode() {
<<<<<<< HEAD
    return 31 * pass + System.identityHashCode(resultType);
  }

  @Override
  public String toString() {
    return resultType + "[" + pass + "]";
=======
    return passIndex * 31 + resultType.hashCode();
>>>>>>> core
  }
}
