/*
 * Builds a new immutable set from an existing one plus one element or another set, treating a null
 * on either side as empty. Duplicates collapse and existing members keep their place first, so
 * merging {a, b} with b gives {a, b}.
 */
package com.nornetec.booga.util;

import com.google.common.collect.ImmutableSet;

public class ImmutableUtil {

    public static <T> ImmutableSet<T> merge(ImmutableSet<T> existingSet, T element) {
        ImmutableSet.Builder<T> builder = new ImmutableSet.Builder<>();

        if (existingSet != null) {
            builder.addAll(existingSet);
        }

        if (element != null) {
            builder.add(element);
        }

        return builder.build();
    }

    public static <T> ImmutableSet<T> merge(ImmutableSet<T> existingSet, ImmutableSet<T> elements) {
        ImmutableSet.Builder<T> builder = new ImmutableSet.Builder<>();

        if (existingSet != null) {
            builder.addAll(existingSet);
        }

        if (elements != null) {
            builder.addAll(elements);
        }

        return builder.build();
    }

}
