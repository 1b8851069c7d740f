/*
 * Holds two final values compared by value, with static helpers that scan an iterable of pairs by
 * first or second element, either testing whether any pair matches or collecting every match into
 * an immutable list.
 */
package com.nornetec.arielle.util;

import com.google.common.collect.ImmutableList;

public class Pair<F, S> {
  public final F first;
  public final S second;

  public Pair(final F first, final S second) {
    this.first = first;
    this.second = second;
  }

  public F getFirst() {
    return first;
  }

  public S getSecond() {
    return second;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // The raw instanceof check means pairs with different type arguments but equal components
    // compare equal.
    if (!(o instanceof Pair)) return false;

    final Pair pair = (Pair)o;

    // Two null components count as equal, while a null on only one side makes the pairs unequal.
    if (first != null ? !first.equals(pair.first) : pair.first != null) return false;
    if (second != null ? !second.equals(pair.second) : pair.second != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Nulls hash as 0, so a first hash of 2 and a second hash of 5 give 31*2+5 = 67.
    int result = first != null ? first.hashCode() : 0;
    result = 31 * result + (second != null ? second.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }

  public static <X, Y> Pair<X, Y> makePair(X x, Y y) {
    return new Pair<>(x, y);
  }

  /**
   * Calls equals on item, so item must not be null; pairs whose first is null never match, and the
   * scan stops at the first hit.
   */
  public static <X, Y> boolean containsFirst(Iterable<Pair<X, Y>> mappings, X item) {
    for (Pair<X, Y> mapping : mappings) {
      if (item.equals(mapping.getFirst())) {
        return true;
      }
    }
    return false;
  }

  public static <X, Y> boolean containsSecond(Iterable<Pair<X, Y>> mappings, Y item) {
    for (Pair<X, Y> mapping : mappings) {
      if (item.equals(mapping.getSecond())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches keep their iteration order, and the result is empty when nothing matches.
   */
  public static <X, Y> ImmutableList<Pair<X, Y>> whereFirst(Iterable<Pair<X, Y>> mappings, X item) {
    ImmutableList.Builder<Pair<X, Y>> builder = ImmutableList.builder();
    for (Pair<X, Y> mapping : mappings) {
      if (item.equals(mapping.getFirst())) {
        builder.add(mapping);
      }
    }
    return builder.build();
  }

  public static <X, Y> ImmutableList<Pair<X, Y>> whereSecond(Iterable<Pair<X, Y>> mappings, Y item) {
    ImmutableList.Builder<Pair<X, Y>> builder = ImmutableList.builder();
    for (Pair<X, Y> mapping : mappings) {
      if (item.equals(mapping.getSecond())) {
        builder.add(mapping);
      }
    }
    return builder.build();
  }
}
