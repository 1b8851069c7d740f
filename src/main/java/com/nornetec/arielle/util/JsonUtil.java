/*
 * Builds three mappers, each on top of the one before: getCommonCommonMapper adds Guava support,
 * getCommonMapper also lets beans without properties serialize, and getCommonIgnoreErrorsMapper
 * also ignores unknown properties on read. The serialize and deserialize shortcuts wrap Jackson's
 * checked IOException in unchecked exceptions that name the value or the target type. The
 * shortcuts without a mapper argument build a new getCommonMapper on every call.
 */
package com.nornetec.arielle.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Jackson mappers and (de)serialization shortcuts. Every get*Mapper call returns a new mapper, so
 * callers may configure theirs freely.
 */
public final class JsonUtil {
  private JsonUtil() {
  }

  /**
   * Plain mapper that knows Guava's immutable collections.
   */
  public static ObjectMapper getCommonCommonMapper() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new GuavaModule());
    return mapper;
  }

  public static ObjectMapper getCommonMapper() {
    ObjectMapper mapper = getCommonCommonMapper();
    // Without this, writing a value that has no serializable properties throws instead of giving
    // {}.
    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    return mapper;
  }

  /**
   * Skips properties the target class does not know.
   */
  public static ObjectMapper getCommonIgnoreErrorsMapper() {
    ObjectMapper mapper = getCommonMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return mapper;
  }

  public static String serialize(Object obj) {
    try {
      return getCommonMapper().writeValueAsString(obj);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Cannot serialize " + obj, e);
    }
  }

  public static String serializeObjectToPrettyJsonString(Object obj) {
    return serializeObjectToPrettyJsonString(getCommonMapper(), obj);
  }

  public static String serializeObjectToPrettyJsonString(ObjectMapper mapper, Object obj) {
    try {
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Cannot serialize " + obj, e);
    }
  }

  public static <T> T deserialize(String json, Class<T> type) {
    try {
      return getCommonMapper().readValue(json, type);
    } catch (IOException e) {
      throw new RuntimeException("Cannot deserialize " + type.getSimpleName(), e);
    }
  }

  public static <T> T deserialize(ObjectMapper mapper, Class<T> type, ByteSource source) {
    // try-with-resources closes the stream opened from the source, even when reading fails.
    try (InputStream in = source.openStream()) {
      return mapper.readValue(in, type);
    } catch (IOException e) {
      throw new RuntimeException("Cannot deserialize " + type.getSimpleName(), e);
    }
  }

  /**
   * A TypeReference keeps generic arguments, such as a List's element type, that a Class cannot
   * express.
   */
  public static <T> T deserialize(ObjectMapper mapper, TypeReference<T> type, ByteSource source) {
    try (InputStream in = source.openStream()) {
      return mapper.readValue(in, type);
    } catch (IOException e) {
      throw new RuntimeException("Cannot deserialize " + type.getType(), e);
    }
  }

  /**
   * Throws an unchecked exception when the stream does not hold a T.
   */
  public static <T> T deserializeOrThrow(InputStream in, Class<T> type) {
    // Unlike the other shortcuts, this one throws IllegalArgumentException and reads from the
    // caller's stream instead of opening one.
    try {
      return getCommonMapper().readValue(in, type);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot deserialize " + type.getSimpleName(), e);
    }
  }
}
