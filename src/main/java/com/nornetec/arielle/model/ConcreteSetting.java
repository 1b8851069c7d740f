package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.SettingType;

import java.util.Arrays;

/**
 * One setting of a run state, workload set or workload. Its value is a Boolean, Integer, Double,
 * String or an array of them; arrays read as strings with ',' between the elements. Settings are
 * equal when their types are; deepEquals also compares values.
 */
public class ConcreteSetting implements Setting {
  private final SettingType type;
  private Object value;

  public ConcreteSetting(SettingType type, Object value) {
    this.type = type;
    this.value = value;
  }

  @Override
  public SettingType getType() {
    return type;
  }

  @Override
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public String getStringValue() {
    if (value instanceof Object[]) {
      StringBuilder sb = new StringBuilder();
      String sep = "";
      for (Object o : (Object[]) value) {
        sb.append(sep).append(o);
        sep = ",";
      }
      return sb.toString();
    }
    return String.valueOf(value);
  }

  @Override
  public int getIntValue() {
    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(getStringValue().trim());
  }

  @Override
  public float getFloatValue() {
    return (float) getDoubleValue();
  }

  @Override
  public double getDoubleValue() {
    return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(getStringValue().trim());
  }

  @Override
  public boolean getBooleanValue() {
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getStringValue().trim());
  }

  public boolean deepEquals(ConcreteSetting other) {
    return other != null && type == other.type && Arrays.deepEquals(new Object[]{value}, new Object[]{other.value});
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ConcreteSetting && ((ConcreteSetting) o).type == type;
  }

  @Override
  public int hashCode() {
    return type.hashCode();
  }

  @Override
  public String toString() {
    return type + "=" + getStringValue();
  }
}
