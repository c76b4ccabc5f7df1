/*
 * Fluent builder for StoredProcedureLoggingData, with one mutable field per constructor argument.
 * Each setter stores its value and returns this, so calls can be chained in any order.
 * createStoredProcedureLoggingData copies the current values into a new immutable record. Later
 * setter calls change only later records, not ones already built. Nothing is validated: any
 * reference field left unset is passed on as null.
 */
package com.torneno.storedprocedure.logging;

import com.torneno.storedprocedure.CallerType;

public class StoredProcedureLoggingDataBuilder {
  private Long totalTime;
  private String dataSourceName;
  private String procedureName;
  /**
   * Primitive, so it defaults to false; a record built without setSuccess reports a failed call.
   */
  private boolean success;
  private CallerType callerType;
  private String errorMessage;
  private String parameters;

  private Long dsLookupTime;
  private Long dsGetConnectionTime;
  private Long validateTime;
  private Long prepareTime;
  private Long executeTime;
  private Long transformTime;

  private Long rowCount;

  private Long pmId;
  private Long processId;
  private Boolean chained;
  private String taskName;

  /**
   * The total time is the one value passed to the LoggingData superclass rather than kept in a
   * field of the record.
   */
  public StoredProcedureLoggingDataBuilder setTotalTime(Long totalTime) {
    this.totalTime = totalTime;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setDataSourceName(String dataSourceName) {
    this.dataSourceName = dataSourceName;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setProcedureName(String procedureName) {
    this.procedureName = procedureName;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setSuccess(boolean success) {
    this.success = success;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setCallerType(CallerType callerType) {
    this.callerType = callerType;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setParameters(String parameters) {
    this.parameters = parameters;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setDsLookupTime(Long dsLookupTime) {
    this.dsLookupTime = dsLookupTime;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setDsGetConnectionTime(Long dsGetConnectionTime) {
    this.dsGetConnectionTime = dsGetConnectionTime;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setValidateTime(Long validateTime) {
    this.validateTime = validateTime;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setPrepareTime(Long prepareTime) {
    this.prepareTime = prepareTime;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setExecuteTime(Long executeTime) {
    this.executeTime = executeTime;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setTransformTime(Long transformTime) {
    this.transformTime = transformTime;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setRowCount(Long rowCount) {
    this.rowCount = rowCount;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setPmId(Long pmId) {
    this.pmId = pmId;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setProcessId(Long processId) {
    this.processId = processId;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setChained(Boolean chained) {
    this.chained = chained;
    return this;
  }

  public StoredProcedureLoggingDataBuilder setTaskName(String taskName) {
    this.taskName = taskName;
    return this;
  }

  /**
   * Arguments are positional and must follow the constructor's parameter order. Many are Long, so
   * swapping two, for example prepareTime and executeTime, still compiles but puts each timing in
   * the wrong field of every record.
   */
  public StoredProcedureLoggingData createStoredProcedureLoggingData() {
    return new StoredProcedureLoggingData(totalTime, dataSourceName, procedureName, success,
        callerType, errorMessage, parameters,dsLookupTime, dsGetConnectionTime,
        validateTime, prepareTime, executeTime, transformTime, rowCount,
        pmId, processId, chained, taskName);
  }
}
