/*
 * Feeds each finalized run into Prometheus histograms under a fixed namespace and subsystem. There
 * is one histogram per timed phase plus one for the row count.
 */
package com.torneno.storedprocedure.logging;

import io.prometheus.client.Histogram;

public class StoredProcedurePrometheusLogger implements StoredProcedureMetricsConsumer {

  private static final String APPIAN_NAMESPACE = "appian";
  private static final String SUBSYSTEM = "execute_stored_procedure";
  /**
   * Being static, these are registered once per class load in the client's default registry and
   * shared by all instances. The phase histograms use the client's default buckets.
   */
  private static final Histogram dataSourceLookupTime = Histogram.build().namespace(APPIAN_NAMESPACE)
      .subsystem(SUBSYSTEM).name("data_source_lookup_time").help("Time spent retrieving the data source").register();
  private static final Histogram dataSourceGetConnectionTime = Histogram.build().namespace(APPIAN_NAMESPACE)
      .subsystem(SUBSYSTEM).name("data_source_get_connection_time").help("Time spent retrieving the connection").register();
  private static final Histogram validateTime = Histogram.build().namespace(APPIAN_NAMESPACE)
      .subsystem(SUBSYSTEM).name("validate_time").help("Time spent validating the procedure name and parameters").register();
  private static final Histogram prepareTime = Histogram.build().namespace(APPIAN_NAMESPACE)
      .subsystem(SUBSYSTEM).name("prepare_time").help("Time spent preparing the procedure JDBC call").register();
  private static final Histogram executeTime = Histogram.build().namespace(APPIAN_NAMESPACE)
      .subsystem(SUBSYSTEM).name("execute_time").help("Time spent executing the procedure call").register();
  private static final Histogram transformTime = Histogram.build().namespace(APPIAN_NAMESPACE)
      .subsystem(SUBSYSTEM).name("transform_time").help("Time spent transforming results to a usable form").register();
  /**
   * Row counts are observed as raw numbers, so this histogram sets explicit buckets from 10 up to
   * one million. A run returning 50 rows falls in the 100 bucket.
   */
  private static final Histogram rowCount = Histogram.build().namespace(APPIAN_NAMESPACE)
      .subsystem(SUBSYSTEM).name("row_count").help("Number of rows retrieved from the procedure execution")
      .buckets(10,100,1000,10000,100000,1000000)
      .register();

  /**
   * Each value is observed only when present, so a run that failed early adds samples only for the
   * phases it completed.
   */
  public void onMetricsFinalized(StoredProcedureLoggingData storedProcedureLoggingData) {
    if (storedProcedureLoggingData.getDsLookupTime() != null) {
      dataSourceLookupTime.observe(convertToSeconds(storedProcedureLoggingData.getDsLookupTime()));
    }

    if (storedProcedureLoggingData.getDsGetConnectionTime() != null) {
      dataSourceGetConnectionTime
          .observe(convertToSeconds(storedProcedureLoggingData.getDsGetConnectionTime()));
    }

    if (storedProcedureLoggingData.getValidateTime() != null) {
      validateTime.observe(convertToSeconds(storedProcedureLoggingData.getValidateTime()));
    }

    if (storedProcedureLoggingData.getPrepareTime() != null) {
      prepareTime.observe(convertToSeconds(storedProcedureLoggingData.getPrepareTime()));
    }

    if (storedProcedureLoggingData.getExecuteTime() != null) {
      executeTime.observe(convertToSeconds(storedProcedureLoggingData.getExecuteTime()));
    }

    if (storedProcedureLoggingData.getTransformTime() != null) {
      transformTime.observe(convertToSeconds(storedProcedureLoggingData.getTransformTime()));
    }

    if (storedProcedureLoggingData.getRowCount() != null) {
      rowCount.observe(storedProcedureLoggingData.getRowCount());
    }
  }

  /**
   * Converts milliseconds to seconds for the histograms; for example, 250 ms is observed as 0.25.
   */
  private double convertToSeconds(long ms) {
    return ms / 1000.0;
  }
}
