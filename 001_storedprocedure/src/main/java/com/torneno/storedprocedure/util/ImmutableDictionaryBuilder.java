/*
 * Collects key/value pairs in two parallel lists, in insertion order, and passes both lists to
 * ImmutableDictionary on build. The constructor is private, so instances come only from builder().
 */
package com.torneno.storedprocedure.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

public class ImmutableDictionaryBuilder {
  private final List<String> keys;
  private final List<Value> values;

  private  ImmutableDictionaryBuilder() {
    keys = new ArrayList<>();
    values = new ArrayList<>();
  }

  public static ImmutableDictionaryBuilder builder() {
    return new ImmutableDictionaryBuilder();
  }

  /**
   * Each call appends to both lists, so index i of keys always pairs with index i of values; keys
   * are not checked for null or duplicates here.
   */
  public ImmutableDictionaryBuilder put(String key, Value value) {
    keys.add(key);
    values.add(value);
    return this;
  }

  public ImmutableDictionary build() {
    return new ImmutableDictionary(keys, values);
  }
}
