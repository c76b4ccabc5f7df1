/*
 * Immutable record of one stored-procedure call's monitoring data: identifying names, outcome,
 * caller type, error text, parameter string, per-phase timings, row count and process context,
 * with the total time handed to the LoggingData superclass. Every field is final, set once in the
 * constructor and exposed through a getter, so a record never changes after creation.
 * StoredProcedureLoggingDataBuilder assembles these records field by field. Apart from success,
 * every field is a reference type and may be null when the builder never set it.
 */
package com.torneno.storedprocedure.logging;

import com.torneno.common.monitoring.LoggingData;
import com.torneno.storedprocedure.CallerType;

public class StoredProcedureLoggingData extends LoggingData {
  private final String dataSourceName;
  private final String procedureName;
  private final boolean success;
  private final CallerType callerType;
  private final String errorMessage;
  private final String parameters;

  /**
   * These six timings line up one-to-one with the values of the Phase enum in
   * StoredProcedureMetricCollector, from data source lookup through result transformation.
   */
  private final Long dsLookupTime;
  private final Long dsGetConnectionTime;
  private final Long validateTime;
  private final Long prepareTime;
  private final Long executeTime;
  private final Long transformTime;

  private final Long rowCount;

  private final Long pmId;
  private final Long processId;
  private final Boolean chained;
  private final String taskName;

  public StoredProcedureLoggingData(Long totalTime, String dataSourceName, String procedureName, boolean success,
      CallerType callerType, String errorMessage, String parameters,
      Long dsLookupTime, Long dsGetConnectionTime, Long validateTime,
      Long prepareTime, Long executeTime, Long transformTime, Long rowCount,
      Long pmId, Long processId, Boolean chained, String taskName) {
    // The total time is stored by the superclass, which is why this class has no field or getter
    // for it.
    super(totalTime);
    this.dataSourceName = dataSourceName;
    this.procedureName = procedureName;
    this.success = success;
    this.callerType = callerType;
    this.errorMessage = errorMessage;
    this.parameters = parameters;
    this.dsLookupTime = dsLookupTime;
    this.dsGetConnectionTime = dsGetConnectionTime;
    this.validateTime = validateTime;
    this.prepareTime = prepareTime;
    this.executeTime = executeTime;
    this.transformTime = transformTime;
    this.rowCount = rowCount;
    this.pmId = pmId;
    this.processId = processId;
    this.chained = chained;
    this.taskName = taskName;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public String getProcedureName() {
    return procedureName;
  }

  public boolean getSuccess() {
    return success;
  }

  public CallerType getCallerType() {
    return callerType;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getParameters() {
    return parameters;
  }

  public Long getDsLookupTime() {
    return dsLookupTime;
  }

  public Long getDsGetConnectionTime() {
    return dsGetConnectionTime;
  }

  public Long getValidateTime() {
    return validateTime;
  }

  public Long getPrepareTime() {
    return prepareTime;
  }

  public Long getExecuteTime() {
    return executeTime;
  }

  public Long getTransformTime() {
    return transformTime;
  }

  public Long getRowCount() {
    return rowCount;
  }

  public Long getPmId() {
    return pmId;
  }

  public Long getProcessId() {
    return processId;
  }

  /**
   * The value is a Boolean and may be null; unboxing it into a boolean would throw
   * NullPointerException.
   */
  public Boolean isChained() {
    return chained;
  }

  public String getTaskName() {
    return taskName;
  }
}
