// Stand-in for the host platform's expression value: a platform type and what that type stores.
package com.torneno.core.expr.portable;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public final class Value<T> {
  public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, 1);
  public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, 0);

  private final Type<T> type;
  private final T value;

  Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public Type<T> getType() {
    return type;
  }

  public boolean isNull() {
    return value == null;
  }

  public long longValue() {
    return ((Number) value).longValue();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Value<?> that && type == that.type && Objects.deepEquals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, Arrays.deepHashCode(new Object[] {value}));
  }

  @Override
  public String toString() {
    if (value instanceof Object[] items) {
      return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
    }
    if (type == Type.BOOLEAN && value != null) {
      return String.valueOf(value.equals(1));
    }
    return String.valueOf(value);
  }
}
