/*
 * Writes one comma-separated row per stored procedure run to a named SLF4J logger. Layout lists
 * the column names for that output.
 */
package com.torneno.storedprocedure.logging;

import com.torneno.common.logging.CsvHeaderLayout;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredProcedureLogWriter {

  private final Logger logger;

  /**
   * The logger name decides where the rows go, and each consumer passes its own.
   */
  public StoredProcedureLogWriter(String loggerName) {
    logger = LoggerFactory.getLogger(loggerName);
  }

  public void log(StoredProcedureLoggingData storedProcedureLoggingData) {
    // The order here must match Layout.COLUMN_NAMES after its leading Timestamp entry. Adding a
    // column means changing this array, the format string and that list together.
    Object[] columns = new Object[] {
        storedProcedureLoggingData.getDataSourceName(), storedProcedureLoggingData.getProcedureName(),
        storedProcedureLoggingData.getDsLookupTime(), storedProcedureLoggingData.getDsGetConnectionTime(),
        storedProcedureLoggingData.getValidateTime(), storedProcedureLoggingData.getPrepareTime(),
        storedProcedureLoggingData.getExecuteTime(), storedProcedureLoggingData.getTransformTime(),
        storedProcedureLoggingData.getTotalTime(), escapeQuotes(storedProcedureLoggingData.getErrorMessage()),
        storedProcedureLoggingData.getPmId(), storedProcedureLoggingData.getProcessId(),
        storedProcedureLoggingData.isChained(), escapeQuotes(storedProcedureLoggingData.getTaskName()),
        storedProcedureLoggingData.getRowCount(), escapeQuotes(storedProcedureLoggingData.getParameters())
        };

    // Sixteen placeholders match the sixteen columns in order; error message, task name and
    // parameters are quoted, with their own quotes doubled, because they are free text.
    String formatString =
        "{},{},{},{},{},{},{},{},{},\"{}\",{},{},{},\"{}\",{},\"{}\"";
    logger.info(formatString, columns);
  }

  /**
   * String.valueOf turns null into the text null, so a missing value is written as null inside
   * quotes rather than as an empty field. Embedded double quotes are doubled so the quoted field
   * stays intact.
   */
  private static String escapeQuotes(String text) {
    return String.valueOf(text).replace("\"", "\"\"");
  }

  public static class Layout extends CsvHeaderLayout {

    /**
     * Seventeen names: Timestamp first, then the sixteen columns that log writes, in the same
     * order.
     */
    private static final List<String> COLUMN_NAMES = Arrays.asList(
        "Timestamp",
        "Datasource Name",
        "Procedure Name",
        "Datasource Lookup Time (ms)",
        "Datasource Connect Time (ms)",
        "Validate Time (ms)",
        "Prepare Time (ms)",
        "Execute Time (ms)",
        "Transform Time (ms)",
        "Total Time (ms)",
        "Error Message",
        "Model Id",
        "Process Id",
        "Is Chained?",
        "Task Name",
        "Total Row Count",
        "Parameters"
    );

    public Layout() {
      super(COLUMN_NAMES, TimestampFormat.NUMERIC_TIMESTAMP);
    }
  }
}
