/*
 * Contract for opening one metric collector per procedure call, optionally with process context,
 * and for registering consumers of the finalized metrics.
 */
package com.torneno.storedprocedure.logging;

import com.torneno.storedprocedure.CallerType;

public interface StoredProcedureMetricCollectorFactory {
  void addMetricsConsumer(StoredProcedureMetricsConsumer consumer);

  StoredProcedureMetricCollector startTracking(String dataSourceName, String procedureName);

  StoredProcedureMetricCollector startTracking(String dataSourceName, String procedureName,
      Long pmId, Long processId, String taskName, Boolean chained, CallerType callerType);
}
