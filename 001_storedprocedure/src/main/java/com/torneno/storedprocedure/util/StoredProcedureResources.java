/*
 * Holds the fully qualified base name of a resource bundle, for lookups by name.
 */
package com.torneno.storedprocedure.util;

public class StoredProcedureResources {
  public static final String RESOURCE_BUNDLE_NAME = "com.torneno.storedprocedure.ExecuteStoredProcedure";
}
