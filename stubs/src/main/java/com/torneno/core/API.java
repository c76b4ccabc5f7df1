// Stand-in for the host platform's API entry points.
package com.torneno.core;

import com.torneno.core.expr.portable.Value;

public final class API {
  private API() { }

  /** The typed form of a value; its getValue() is the plain Java object the value's type stores. */
  public static Value<?> valueToTypedValue(Value<?> value) {
    return value;
  }
}
