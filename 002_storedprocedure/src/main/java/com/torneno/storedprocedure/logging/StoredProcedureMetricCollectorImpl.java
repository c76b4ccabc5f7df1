/*
 * Times the phases of one stored procedure run and, on broadcast, packs them with identifying and
 * error details into a StoredProcedureLoggingData for every consumer. The clock starts at
 * construction. Each trackExecutionPhaseCompleted closes the interval since the previous mark, and
 * broadcastMetrics adds the still-open interval to the reported total.
 */
package com.torneno.storedprocedure.logging;

import com.torneno.storedprocedure.CallerType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoredProcedureMetricCollectorImpl implements StoredProcedureMetricCollector {
  private final List<StoredProcedureMetricsConsumer> metricsConsumers; 
  /**
   * Holds only the phases that were completed, so absent phases reach the logging data as null.
   */
  private final Map<Phase, Long> perfMetrics = new HashMap<>();

  private final String dataSourceName;
  private final String procedureName;
  private String parameters;
  private long currentMetricStartTime;
  private long totalTime = 0L;
  /**
   * Stays true until trackError is called.
   */
  private boolean success = true;
  private final CallerType callerType;
  private String errorMessage;

  private Long pmId;
  private Long processId;
  private Boolean chained;
  private String taskName; 
  
  // row count
  private Long rowCount;

  public StoredProcedureMetricCollectorImpl(List<StoredProcedureMetricsConsumer> metricsConsumers, String dataSourceName,
      String procedureName, CallerType callerType) {
    this.metricsConsumers = metricsConsumers;
    this.currentMetricStartTime = System.currentTimeMillis();
    this.dataSourceName = dataSourceName;
    this.procedureName = procedureName;
    this.callerType = callerType;
  }

  public void setPmId(Long pmId) {
    this.pmId = pmId;
  }

  public void setProcessId(Long processId) {
    this.processId = processId;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public void setChained(Boolean chained) {
    this.chained = chained;
  }

  @Override
  public void trackExecutionPhaseCompleted(Phase phase) {
    long now = System.currentTimeMillis();
    long time = now - currentMetricStartTime;
    currentMetricStartTime = now;
    totalTime += time;
    perfMetrics.put(phase, time);
  }

  @Override
  public void trackParameters(String parameters) {
    this.parameters = parameters;
  }

  @Override
  public void trackRowCount(long rowCount) {
    this.rowCount = rowCount;
  }

  @Override
  public void trackError(String errorMessage) {
    this.success = false;
    this.errorMessage = errorMessage;
  }

  /**
   * Each call builds fresh data and notifies all consumers again, so calling it twice produces two
   * records.
   */
  @Override
  public void broadcastMetrics() {
    StoredProcedureLoggingData loggingData = getLoggingData();
    metricsConsumers.forEach(consumer -> consumer.onMetricsFinalized(loggingData)); 
  }

  public Map<StoredProcedureMetricCollector.Phase, Long> getPerfMetrics() {
    // Returns the live map, not a copy.
    return this.perfMetrics;
  }

  public String getParameters() {
    return this.parameters;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * Sums completed phases only. Unlike the broadcast total, it excludes the time since the last
   * mark.
   */
  public long getTotalTime() {
    return totalTime;
  }

  private StoredProcedureLoggingData getLoggingData() {
    // Continuing the example, a broadcast at 1060 reports a total of 60: the 50 from completed
    // phases plus 10 since the VALIDATE mark.
    return new StoredProcedureLoggingDataBuilder()
        .setTotalTime(totalTime + (System.currentTimeMillis() - currentMetricStartTime))
        .setDataSourceName(dataSourceName)
        .setProcedureName(procedureName)
        .setSuccess(success)
        .setCallerType(callerType)
        .setErrorMessage(errorMessage)
        .setParameters(parameters)
        .setDsLookupTime(perfMetrics.get(Phase.DS_LOOKUP))
        .setDsGetConnectionTime(perfMetrics.get(Phase.DS_GET_CONNECTION))
        .setValidateTime(perfMetrics.get(Phase.VALIDATE))
        .setPrepareTime(perfMetrics.get(Phase.PREPARE))
        .setExecuteTime(perfMetrics.get(Phase.EXECUTE))
        .setTransformTime(perfMetrics.get(Phase.TRANSFORM))
        .setRowCount(rowCount)
        .setPmId(pmId)
        .setProcessId(processId)
        .setChained(chained)
        .setTaskName(taskName)
        .createStoredProcedureLoggingData();
  }
}
