// Stand-in for the host platform's dictionary (map) storage: ordered keys, each with a value.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ImmutableDictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  public ImmutableDictionary(List<String> keys, List<Value> values) {
    for (int i = 0; i < keys.size(); i++) {
      entries.put(keys.get(i), values.get(i));
    }
  }

  public ImmutableDictionary(String[] keys, Value[] values) {
    this(Arrays.asList(keys), Arrays.asList(values));
  }

  public static ImmutableDictionary empty() {
    return new ImmutableDictionary(Collections.emptyList(), Collections.emptyList());
  }

  public static Value<ImmutableDictionary> emptyValue() {
    return Type.MAP.valueOf(empty());
  }

  public String[] getKeys() {
    return entries.keySet().toArray(new String[0]);
  }

  /** The value under the key, or null when the key is absent. */
  public Value get(String key) {
    return entries.get(key);
  }

  public Value getValue(String key) {
    return get(key);
  }

  public Set<Map.Entry<String, Value>> entrySet() {
    return Collections.unmodifiableMap(entries).entrySet();
  }

  /** A dictionary built from keys and values is never the null dictionary. */
  public boolean isNull() {
    return false;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ImmutableDictionary that && entries.equals(that.entries);
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  @Override
  public String toString() {
    return entries.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
        .collect(Collectors.joining(", ", "{", "}"));
  }
}
