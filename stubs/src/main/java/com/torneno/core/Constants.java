// Stand-in for the host platform's constants.
package com.torneno.core;

public final class Constants {
  /** What a true boolean stores. */
  public static final Integer BOOLEAN_TRUE = 1;

  private Constants() { }
}
