/*
 * Contract for gathering one procedure call's metrics: phase completions, parameters, row count
 * and errors are tracked, then broadcastMetrics publishes them, with getters exposing the
 * collected values.
 */
package com.torneno.storedprocedure.logging;

import java.util.Map;

public interface StoredProcedureMetricCollector {
  void trackExecutionPhaseCompleted(Phase phase);

  void trackParameters(String parameters);

  void trackRowCount(long rowCount);

  void trackError(String errorMessage);

  void broadcastMetrics();

  Map<Phase, Long> getPerfMetrics();

  String getParameters();

  String getErrorMessage();

  long getTotalTime();

  enum Phase {
      DS_LOOKUP,
      DS_GET_CONNECTION,
      VALIDATE,
      PREPARE,
      EXECUTE,
      TRANSFORM
  }
}
