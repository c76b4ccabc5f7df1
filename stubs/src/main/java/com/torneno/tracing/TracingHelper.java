// Stand-in for the host platform's tracing helpers.
package com.torneno.tracing;

import java.util.function.Supplier;

public final class TracingHelper {
  private TracingHelper() { }

  public static CloseableSpan createDebugCloseableSpan(String name) {
    return new CloseableSpan(name);
  }

  /** Runs the supplier inside a debug span and returns its result. */
  public static <T> T traceDebug(String name, Supplier<T> supplier) {
    try (CloseableSpan span = createDebugCloseableSpan(name)) {
      return supplier.get();
    }
  }
}
