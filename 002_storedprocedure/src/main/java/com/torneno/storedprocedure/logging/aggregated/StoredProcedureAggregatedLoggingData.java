/*
 * Accumulates stored procedure call records into atomic counters and timing and row-count metrics,
 * then exposes them as named columns for log layouts. recordData counts the call under its caller
 * type and failure status and feeds each reported phase time into its own Metric.
 * getValueForColumn maps a column constant name to the matching counter or metric statistic. reset
 * zeroes everything. The column enum decides which values appear in summary, detail and trace
 * output.
 */
package com.torneno.storedprocedure.logging.aggregated;

import com.torneno.common.monitoring.AggregatedData;
import com.torneno.common.monitoring.Metric;
import com.torneno.storedprocedure.CallerType;
import com.torneno.storedprocedure.logging.StoredProcedureLoggingData;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredProcedureAggregatedLoggingData extends AggregatedData<StoredProcedureLoggingData> {

  private static final Logger LOG = LoggerFactory.getLogger(StoredProcedureAggregatedLoggingData.class);

  private final String dataSourceName;
  private final String  procedureName;

  /**
   * One counter per accepted caller type; their sum is the TOTAL_COUNT column and the basis of
   * isEmpty.
   */
  private final AtomicLong totalSmartServiceCallCount = new AtomicLong(0);
  private final AtomicLong totalQueryFunctionCount = new AtomicLong(0);
  private final AtomicLong totalSaveFunctionCount = new AtomicLong(0);

  private final AtomicLong failureCount = new AtomicLong(0);

  private static final boolean RECORD_ZEROES = true;

  /**
   * Each phase has its own Metric, so its count, mean and max cover only the records that reported
   * that phase.
   */
  private final Metric dsLookupTime = new Metric(RECORD_ZEROES);
  private final Metric dsConnectTime = new Metric(RECORD_ZEROES);
  private final Metric validationTime = new Metric(RECORD_ZEROES);
  private final Metric preparationTime = new Metric(RECORD_ZEROES);
  private final Metric executionTime = new Metric(RECORD_ZEROES);
  private final Metric transformationTime = new Metric(RECORD_ZEROES);
  private final Metric totalTime = new Metric(RECORD_ZEROES);

  private final Metric rowCountMetric = new Metric(RECORD_ZEROES);

  public StoredProcedureAggregatedLoggingData(String dataSourceName, String procedureName){
    this.dataSourceName = dataSourceName;
    this.procedureName = procedureName;
  }

  @Override
  public void recordData(StoredProcedureLoggingData loggingData){
    // Failure is counted independently of caller type, so one record can raise both a caller
    // counter and failureCount.
    if (!loggingData.getSuccess()){
      failureCount.incrementAndGet();
    }

    CallerType callerType = loggingData.getCallerType();

    switch (callerType) {
      case SMART_SERVICE:
        totalSmartServiceCallCount.incrementAndGet();
        break;
      // REACTION callers are counted as save function calls, reported under
      // TOTAL_SAVE_FUNCTION_CALL_COUNT.
      case REACTION:
        totalSaveFunctionCount.incrementAndGet();
        break;
      case QUERY_FUNCTION:
        totalQueryFunctionCount.incrementAndGet();
        break;
      // Any caller type outside the three above is logged and thrown, and none of the metrics
      // below are recorded for that record.
      default:
        String msg = "Unexpected CallerType: " + callerType.name();
        LOG.error(msg);
        throw new RuntimeException(msg);
    }

    // Example: three calls where one lacks a lookup time give TOTAL_COUNT 3 but
    // TOTAL_DS_LOOKUP_COUNT 2.
    recordIfNotNull(rowCountMetric, loggingData.getRowCount());
    recordIfNotNull(dsLookupTime, loggingData.getDsLookupTime());
    recordIfNotNull(dsConnectTime, loggingData.getDsGetConnectionTime());
    recordIfNotNull(validationTime, loggingData.getValidateTime());
    recordIfNotNull(preparationTime, loggingData.getPrepareTime());
    recordIfNotNull(executionTime, loggingData.getExecuteTime());
    recordIfNotNull(transformationTime, loggingData.getTransformTime());
    recordIfNotNull(totalTime, loggingData.getTotalTime());
  }

  /**
   * A null value means the phase was not reported, so it is skipped rather than recorded as zero.
   */
  private void recordIfNotNull(Metric m, Long time) {
    if (time != null){
      m.record(time);
    }
  }

  /**
   * No trace line is produced; every column also reports isShownInTrace false.
   */
  @Override
  public List<Object> getTraceLine(StoredProcedureLoggingData loggingData) {
    return null;
  }

  /**
   * Empty means no record has passed the caller-type switch; failureCount is not consulted.
   */
  public boolean isEmpty() {
    return totalSmartServiceCallCount.get() +
        totalQueryFunctionCount.get() +
        totalSaveFunctionCount.get() == 0;
  }

  /**
   * Each counter and metric is reset one after another, not as one atomic step.
   */
  protected void reset() {
    totalSmartServiceCallCount.set(0);
    totalQueryFunctionCount.set(0);
    totalSaveFunctionCount.set(0);
    failureCount.set(0);

    rowCountMetric.reset();

    dsLookupTime.reset();
    dsConnectTime.reset();
    validationTime.reset();
    preparationTime.reset();
    executionTime.reset();
    transformationTime.reset();
    totalTime.reset();

  }

  /**
   * Every enum constant is returned; layouts filter them through the isShownIn flags.
   */
  public AggregatedColumn[] getColumns() {
    return StoredProcedureAggregatedColumn.values();
  }

  /**
   * The argument must be an enum constant name such as "TOTAL_COUNT", not a display name like
   * "Total Count"; a null argument makes valueOf throw NullPointerException, which is not caught.
   */
  public Object getValueForColumn(String column) {
    try {
      // An unknown name throws IllegalArgumentException, which is swallowed so the method falls
      // through to the error log and returns null.
      StoredProcedureAggregatedColumn col = StoredProcedureAggregatedColumn.valueOf(column);
      switch (col) {
        case DATA_SOURCE: return dataSourceName;
        case STORED_PROCEDURE: return procedureName;
        // Example: 2 smart service calls, 1 query function call and 0 save calls give 3.
        case TOTAL_COUNT: return totalSmartServiceCallCount.get() + totalQueryFunctionCount.get() + totalSaveFunctionCount.get();
        case TOTAL_SMART_SERVICE_CALL_COUNT: return totalSmartServiceCallCount.get();
        case TOTAL_QUERY_FUNCTION_CALL_COUNT: return totalQueryFunctionCount.get();
        case TOTAL_SAVE_FUNCTION_CALL_COUNT: return totalSaveFunctionCount.get();
        case TOTAL_FAILURE_COUNT: return failureCount.get();

        case TOTAL_DS_LOOKUP_COUNT: return dsLookupTime.getCount();
        case MEAN_DS_LOOKUP_TIME_MS: return dsLookupTime.getMean();
        case MAX_DS_LOOKUP_TIME_MS: return dsLookupTime.getMax();

        case TOTAL_DS_CONNECT_COUNT: return dsConnectTime.getCount();
        case MEAN_DS_CONNECT_TIME_MS: return dsConnectTime.getMean();
        case MAX_DS_CONNECT_TIME_MS: return dsConnectTime.getMax();

        case TOTAL_VALIDATION_COUNT: return validationTime.getCount();
        case MEAN_VALIDATION_TIME_MS: return validationTime.getMean();
        case MAX_VALIDATION_TIME_MS: return validationTime.getMax();

        case TOTAL_PREPARE_COUNT: return preparationTime.getCount();
        case MEAN_PREPARE_TIME_MS: return preparationTime.getMean();
        case MAX_PREPARE_TIME_MS: return preparationTime.getMax();

        case TOTAL_EXECUTE_COUNT: return executionTime.getCount();
        case MEAN_EXECUTE_TIME_MS: return executionTime.getMean();
        case MAX_EXECUTE_TIME_MS: return executionTime.getMax();

        case TOTAL_TRANSFORM_COUNT: return transformationTime.getCount();
        case MEAN_TRANSFORM_TIME_MS: return transformationTime.getMean();
        case MAX_TRANSFORM_TIME_MS: return transformationTime.getMax();

        case MEAN_TOTAL_TIME_MS: return totalTime.getMean();
        case MAX_TOTAL_TIME_MS: return totalTime.getMax();

        // Row count reports the summed total, where the timing groups report how many values were
        // recorded.
        case TOTAL_ROW_COUNT: return rowCountMetric.getTotal();
        case MEAN_ROW_COUNT: return rowCountMetric.getMean();
        case MAX_ROW_COUNT: return rowCountMetric.getMax();

        // Every current constant has a case, so this is reached only if a new constant is added
        // without one, which then logs an error and returns null.
        default:
          break;
      }
    } catch (IllegalArgumentException e){
    }
    LOG.error("Invalid StoredProcedureAggregatedColumn: " + column);
    return null;
  }

  /**
   * Both layouts receive the full column list and differ only in the monitoring level passed.
   */
  public static class SummaryLayout extends AbstractLogLayout {
    public SummaryLayout() {
      super(StoredProcedureAggregatedColumn.values(), MonitoringLevel.SUMMARY);
    }
  }

  public static class DetailsLayout extends AbstractLogLayout {
    public DetailsLayout() {
      super(StoredProcedureAggregatedColumn.values(), MonitoringLevel.DETAILS);
    }
  }

  /**
   * Declaration order sets the order values() returns, which getColumns and both layouts use.
   */
  public enum StoredProcedureAggregatedColumn implements AggregatedColumn {

    /**
     * Only the two name columns are hidden from the summary, whose aggregate uses "summary" for
     * both names in the collector.
     */
    DATA_SOURCE("Data Source", false),
    STORED_PROCEDURE("Stored Procedure", false),

    TOTAL_COUNT("Total Count"),
    TOTAL_SMART_SERVICE_CALL_COUNT("Total Smart Service Calls"),
    TOTAL_QUERY_FUNCTION_CALL_COUNT("Total Query Function Calls"),
    TOTAL_SAVE_FUNCTION_CALL_COUNT("Total Save Function Calls"),
    TOTAL_FAILURE_COUNT("Total Failure Count"),

    TOTAL_DS_LOOKUP_COUNT("Total Datasource Lookup Operations"),
    MEAN_DS_LOOKUP_TIME_MS("Mean Datasource Lookup Time (ms)"),
    MAX_DS_LOOKUP_TIME_MS("Max Datasource Lookup Time (ms)"),

    TOTAL_DS_CONNECT_COUNT("Total Datasource Connect Operations"),
    MEAN_DS_CONNECT_TIME_MS("Mean Datasource Connect Time (ms)"),
    MAX_DS_CONNECT_TIME_MS("Max Datasource Connect Time (ms)"),

    TOTAL_VALIDATION_COUNT("Total Validations Count"),
    MEAN_VALIDATION_TIME_MS("Mean Validation Time (ms)"),
    MAX_VALIDATION_TIME_MS("Max Validation Time (ms)"),

    TOTAL_PREPARE_COUNT("Total Prepare Count"),
    MEAN_PREPARE_TIME_MS("Mean Prepare Time (ms)"),
    MAX_PREPARE_TIME_MS("Max Prepare Time (ms)"),

    TOTAL_EXECUTE_COUNT("Total Execute Count"),
    MEAN_EXECUTE_TIME_MS("Mean Execute Time (ms)"),
    MAX_EXECUTE_TIME_MS("Max Execute Time (ms)"),

    TOTAL_TRANSFORM_COUNT("Total Transform Count"),
    MEAN_TRANSFORM_TIME_MS("Mean Transform Time (ms)"),
    MAX_TRANSFORM_TIME_MS("Max Transform Time (ms)"),

    MEAN_TOTAL_TIME_MS("Mean Total Time (ms)"),
    MAX_TOTAL_TIME_MS("Max Total Time (ms)"),

    TOTAL_ROW_COUNT("Total Row Count"),
    MEAN_ROW_COUNT("Mean Row Count"),
    MAX_ROW_COUNT("Max Row Count");

    private final String  columnName;
    private final boolean shownInSummary;

    /**
     * Columns built with one argument are shown in the summary by default.
     */
    private StoredProcedureAggregatedColumn(final String columnName){
      this(columnName, true);
    }

    private StoredProcedureAggregatedColumn(final String columnName, final boolean shownInSummary) {
      this.columnName = columnName;
      this.shownInSummary = shownInSummary;
    }

    public String getColumnName() {
      return columnName;
    }

    /**
     * Fixed for all columns: never shown in trace output, always shown in details.
     */
    public boolean isShownInTrace() {
      return false;
    }

    public boolean isShownInSummary() {
      return shownInSummary;
    }

    public boolean isShownInDetails() {
      return true;
    }

  }
}
