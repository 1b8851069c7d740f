package com.nornetec.arielle.util;

import com.google.common.collect.ImmutableList;

/**
 * The path of one leaf in a flattened JSON tree, e.g. [result, WorkScore] or [details, 0].
 */
public final class FlatKey {

  private final ImmutableList<String> path;

  public FlatKey(ImmutableList<String> path) {
    this.path = path;
  }

  public ImmutableList<String> getPath() {
    return path;
  }

  /**
   * The element name of the leaf in a flat XML row: its own field name, or for an array item the
   * array's name and the index ("details_0").
   */
  public String getXmlKey() {
    int last = path.size() - 1;
    String name = path.get(last);
    if (last > 0 && !name.isEmpty() && Character.isDigit(name.charAt(0))) {
      return path.get(last - 1) + "_" + name;
    }
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FlatKey && path.equals(((FlatKey) o).path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return String.join(".", path);
  }
}
