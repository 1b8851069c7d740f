/*
 * Walks a Jackson tree depth first and records each scalar leaf under the list of field names and
 * array indexes that lead to it, so nested results can be written as flat rows. getMap starts the
 * walk with an empty path, and add recurses. append builds a fresh path for every step, so sibling
 * paths never share a list.
 */
package com.nornetec.arielle.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Flattens a JSON tree into its leaves, in document order, keyed by their paths. Null leaves are
 * left out; text stays text, numbers and booleans keep their values.
 */
public final class JsonFlattener {

  private JsonFlattener() {
  }

  public static ImmutableMap<FlatKey, Object> getMap(JsonNode node) {
    ImmutableMap.Builder<FlatKey, Object> builder = ImmutableMap.builder();
    add(builder, ImmutableList.<String>of(), node);
    return builder.build();
  }

  /**
   * A scalar at the root has no field or index above it, so it is stored under an empty path.
   */
  private static void add(ImmutableMap.Builder<FlatKey, Object> builder, ImmutableList<String> path, JsonNode node) {
    if (node == null || node.isNull() || node.isMissingNode()) {
      return;
    }
    if (node.isObject()) {
      Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
      while (fields.hasNext()) {
        Map.Entry<String, JsonNode> field = fields.next();
        add(builder, append(path, field.getKey()), field.getValue());
      }
    } else if (node.isArray()) {
      // Indexes become the strings "0", "1" and so on, which FlatKey.getXmlKey turns into
      // name_index.
      for (int i = 0; i < node.size(); i++) {
        add(builder, append(path, String.valueOf(i)), node.get(i));
      }
    } else if (node.isNumber()) {
      // numberValue keeps the parsed Java number type, such as Integer, Long or Double.
      builder.put(new FlatKey(path), node.numberValue());
    } else if (node.isBoolean()) {
      builder.put(new FlatKey(path), node.booleanValue());
    } else {
      builder.put(new FlatKey(path), node.asText());
    }
  }

  private static ImmutableList<String> append(ImmutableList<String> path, String name) {
    return ImmutableList.<String>builder().addAll(path).add(name).build();
  }
}
