/*
 * Writes a row to the slow-procedure log only for runs whose total time reaches the configured
 * threshold.
 */
package com.torneno.storedprocedure.logging;

import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfiguration;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfigurationImpl;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;

public class StoredProcedureSlowLogger implements StoredProcedureMetricsConsumer {
  public static final String LOGGER_NAME = "com.appian.perflogs.execute-stored-procedure-slow";
  private final StoredProcedureLogWriter storedProcedureLogWriter;
  private final ExecuteStoredProcedureConfiguration configuration;

  /**
   * The public constructor looks up configuration through the implementation class, while the test
   * constructor uses the interface.
   */
  public StoredProcedureSlowLogger() {
    this.storedProcedureLogWriter = new StoredProcedureLogWriter(LOGGER_NAME);
    this.configuration = ConfigurationFactory
        .getConfiguration(ExecuteStoredProcedureConfigurationImpl.class);
  }

  @VisibleForTesting
  StoredProcedureSlowLogger(StoredProcedureLogWriter storedProcedureLogWriter) {
    this.storedProcedureLogWriter = storedProcedureLogWriter;
    this.configuration = ConfigurationFactory
        .getConfiguration(ExecuteStoredProcedureConfiguration.class);
  }

  public void onMetricsFinalized(StoredProcedureLoggingData storedProcedureLoggingData) {
    // The threshold is read on every call and the comparison is inclusive: with a 2000 ms
    // threshold, a 2000 ms run is logged.
    if (storedProcedureLoggingData.getTotalTime() >= configuration.getSlowLogThresholdMs()) {
      storedProcedureLogWriter.log(storedProcedureLoggingData);
    }
  }
}
