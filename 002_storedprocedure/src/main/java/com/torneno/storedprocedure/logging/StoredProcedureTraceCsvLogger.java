/*
 * Writes every finalized run to the trace CSV logger with no threshold, unlike the slow logger.
 */
package com.torneno.storedprocedure.logging;

public class StoredProcedureTraceCsvLogger implements StoredProcedureMetricsConsumer {
  public static final String LOGGER_NAME = "com.appian.perflogs.execute-stored-procedure-trace";
  private final StoredProcedureLogWriter logWriter;

  public StoredProcedureTraceCsvLogger() {
    logWriter = new StoredProcedureLogWriter(LOGGER_NAME);
  }

  @Override
  public void onMetricsFinalized(StoredProcedureLoggingData storedProcedureLoggingData) {
    logWriter.log(storedProcedureLoggingData);
  }
}
