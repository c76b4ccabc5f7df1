// Stand-in for the host platform's categories of resource-bound functions.
package com.torneno.core.expr.fn;

public enum ResourceBoundCategory {
  RDBMS
}
