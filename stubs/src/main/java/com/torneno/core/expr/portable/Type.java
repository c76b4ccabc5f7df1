// Stand-in for the host platform's type system: each type, the Java object it stores, and casts.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

public final class Type<T> {
  private static final List<Type<?>> TYPES = new ArrayList<>();

  public static final Type<Object> NULL = new Type<>("Null");
  public static final Type<String> STRING = new Type<>("Text");
  public static final Type<Integer> INTEGER = new Type<>("Number (Integer)");
  public static final Type<Double> DOUBLE = new Type<>("Number (Decimal)");
  /** Stores 1 for true and 0 for false. */
  public static final Type<Integer> BOOLEAN = new Type<>("Boolean");
  public static final Type<LocalDate> DATE = new Type<>("Date");
  public static final Type<LocalTime> TIME = new Type<>("Time");
  public static final Type<LocalDateTime> TIMESTAMP = new Type<>("Date and Time");
  public static final Type<ImmutableDictionary> MAP = new Type<>("Map");
  public static final Type<Value[]> LIST = new Type<>("List of Variant");
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = new Type<>("List of Map");
  /** Stores the connected system's id. */
  public static final Type<Long> CONNECTED_SYSTEM = new Type<>("Connected System");

  private final String displayName;

  private Type(String displayName) {
    this.displayName = displayName;
    TYPES.add(this);
  }

  /** The type whose id, its position in the list above, is given. */
  public static Type<?> getType(int id) {
    return TYPES.get(id);
  }

  public Value<T> valueOf(T value) {
    return new Value<>(this, value);
  }

  public Value<T> nullValue() {
    return new Value<>(this, null);
  }

  /** Converts the value to what this type stores; a null value stays null. */
  @SuppressWarnings("unchecked")
  public T castStorage(Value<?> value, Object session) {
    Object stored = value == null ? null : value.getValue();
    if (stored == null || value.getType() == this) {
      return (T) stored;
    }
    if (this == INTEGER && (stored instanceof Number || stored instanceof String)) {
      return (T) Integer.valueOf(new BigDecimal(stored.toString().trim()).intValue());
    }
    if (this == BOOLEAN) {
      if (stored instanceof Number number) {
        return (T) Integer.valueOf(number.doubleValue() != 0 ? 1 : 0);
      }
      if (stored instanceof String || stored instanceof Boolean) {
        return (T) Integer.valueOf(Boolean.parseBoolean(stored.toString().trim()) ? 1 : 0);
      }
    }
    if (this == LIST_OF_MAP && stored instanceof ImmutableDictionary dictionary) {
      return (T) new ImmutableDictionary[] {dictionary};
    }
    throw new ClassCastException("Cannot cast a value of type " + value.getType() + " to type " + this);
  }

  @Override
  public String toString() {
    return displayName;
  }
}
