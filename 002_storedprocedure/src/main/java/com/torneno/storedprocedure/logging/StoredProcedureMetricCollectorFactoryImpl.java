/*
 * Creates metric collectors that all share this factory's consumer list, so every collector
 * broadcasts to the consumers registered here.
 */
package com.torneno.storedprocedure.logging;

import com.torneno.storedprocedure.CallerType;

import java.util.ArrayList;
import java.util.List;

public class StoredProcedureMetricCollectorFactoryImpl implements StoredProcedureMetricCollectorFactory {
  /**
   * The list is passed by reference to each collector, so a consumer added later is also reached
   * by collectors created earlier.
   */
  private final List<StoredProcedureMetricsConsumer> metricsConsumers = new ArrayList<>();

  @Override
  public void addMetricsConsumer(StoredProcedureMetricsConsumer metricsConsumer) {
    metricsConsumers.add(metricsConsumer);
  }

  @Override
  public StoredProcedureMetricCollector startTracking(String dataSourceName, String procedureName) {
    // The two-argument form always tags the run as QUERY_FUNCTION and leaves the model id, process
    // id, task name and chained fields null.
    return new StoredProcedureMetricCollectorImpl(metricsConsumers, dataSourceName, procedureName, CallerType.QUERY_FUNCTION);
  }

  /**
   * Callers outside the query function supply their own caller type and process context here.
   */
  public StoredProcedureMetricCollector startTracking(String dataSourceName, String procedureName, Long pmId, Long processId, String taskName,
      Boolean chained, CallerType callerType) {
    StoredProcedureMetricCollectorImpl result = new StoredProcedureMetricCollectorImpl(metricsConsumers, dataSourceName, procedureName, callerType);
    result.setPmId(pmId);
    result.setProcessId(processId);
    result.setTaskName(taskName);
    result.setChained(chained);
    return result;
  }
}
