/*
 * Callback that receives the completed logging record of one procedure call.
 */
package com.torneno.storedprocedure.logging;

public interface StoredProcedureMetricsConsumer {
  void onMetricsFinalized(StoredProcedureLoggingData loggingData);
}
