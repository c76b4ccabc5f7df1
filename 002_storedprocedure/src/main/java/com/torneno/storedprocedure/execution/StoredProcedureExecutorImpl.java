/*
 * Runs one stored procedure over JDBC and gathers what it returns. The procedure name is checked
 * first, then auto-commit is set on the connection and the timeout is resolved. Next the statement
 * is prepared through the CallableStatementHandler, inputs are bound and the call is executed.
 * Each result set is read through the OutputHandler within the configured row limits, and output
 * parameters are read last. The transaction is committed or rolled back here only when auto-commit
 * is off, and the metric collector is told when the PREPARE and EXECUTE phases finish and how many
 * rows came back in total.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfiguration;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfigurationImpl;
import com.torneno.storedprocedure.exceptions.InvalidTimeoutException;
import com.torneno.storedprocedure.exceptions.StoredProcedureLocalizedException;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollector;
import com.torneno.storedprocedure.util.DbProcedureInput;
import com.torneno.storedprocedure.util.ProcedureExecutionResult;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredProcedureExecutorImpl implements StoredProcedureExecutor {
  /**
   * Used when the caller passes a null timeout or one below 1.
   */
  public static final int QUERY_TIMEOUT_SEC_DEFAULT = 30;
  /**
   * With auto-commit off, this class commits on success and rolls back on any exception itself.
   */
  public static final boolean AUTO_COMMIT_DEFAULT = false;
  private static final Logger LOG = LoggerFactory.getLogger(StoredProcedureExecutorImpl.class);
  private final OutputHandler outputHandler;
  private final CallableStatementHandler callableStatementHandler;
  /**
   * Read once in the constructor, but the row and timeout limits are fetched from it on every
   * call.
   */
  private final ExecuteStoredProcedureConfiguration executeStoredProcedureConfiguration;

  public StoredProcedureExecutorImpl(OutputHandler outputHandler, CallableStatementHandler callableStatementHandler) {
    this.outputHandler = Objects.requireNonNull(outputHandler);
    this.callableStatementHandler = Objects.requireNonNull(callableStatementHandler);
    this.executeStoredProcedureConfiguration = ConfigurationFactory.getConfiguration(
        ExecuteStoredProcedureConfigurationImpl.class);
  }

  /**
   * Runs with no inputs, and leaves the timeout and auto-commit to their defaults.
   */
  public ProcedureExecutionResult runStoredProcedure(Connection conn, DatabaseType databaseType, String procedureName,
      StoredProcedureMetricCollector metrics) throws IOException, SQLException, StoredProcedureLocalizedException {
    return runStoredProcedure(conn, databaseType, procedureName, Collections.emptyList(), null, null, metrics);
  }

  @Override
  public ProcedureExecutionResult runStoredProcedure(Connection conn, DatabaseType databaseType, String procedureName, List<DbProcedureInput> dbProcedureInputs,
      Integer timeout, Boolean autoCommit, StoredProcedureMetricCollector metrics)
      throws IOException, SQLException, StoredProcedureLocalizedException {
    if (Strings.isNullOrEmpty(procedureName)) {
      String message = "The procedure name is either null or empty.";
      LOG.debug(message);
      throw new IllegalArgumentException(message);
    }
    int maxRowsPerResultSet = executeStoredProcedureConfiguration.getMaxRowsPerResultSet();
    int maxTotalRows = executeStoredProcedureConfiguration.getMaxTotalRows();
    LOG.debug("Execute stored procedure was configured using maxRowsPerResultSet = {} and maxTotalRows = {}", maxRowsPerResultSet, maxTotalRows);
    boolean autoCommitState = autoCommit == null ? AUTO_COMMIT_DEFAULT : autoCommit;
    LOG.debug("Execute stored procedure was configured with autoCommit state set to {}", autoCommitState);
    // The connection's auto-commit is changed before the timeout is checked, so it stays changed
    // if an InvalidTimeoutException is thrown below. That throw is outside the try, so no rollback
    // happens either.
    conn.setAutoCommit(autoCommitState);
    int maxTimeout = executeStoredProcedureConfiguration.getMaxTimeout();
    // Example with maxTimeout 60: null or 0 becomes 30, 45 stays 45, and 90 throws.
    if (timeout == null || timeout < 1) {
      timeout = QUERY_TIMEOUT_SEC_DEFAULT;
      LOG.debug("Query timeout is being set to the default: {}", QUERY_TIMEOUT_SEC_DEFAULT);
    } else if (timeout > maxTimeout) {
      throw new InvalidTimeoutException(maxTimeout);
    }
    // The statement is closed by try-with-resources before the catch block's rollback runs.
    try (CallableStatement call = callableStatementHandler.prepareCall(conn, databaseType, procedureName, dbProcedureInputs, timeout);) {
      int numResultSetsSkipped = 0;
      registerInputParameters(call, procedureName, dbProcedureInputs, databaseType);
      metrics.trackExecutionPhaseCompleted(StoredProcedureMetricCollector.Phase.PREPARE);
      boolean hasResultSet = call.execute();
      List<List<ImmutableDictionary>> resultSets = new ArrayList<>();
      long totalRowCount = 0;
      int resultSetIdx = 0;
      while (true) {
        // The first pass uses the value returned by execute(). Later passes advance with
        // getMoreResults(), which also steps past update counts and skipped result sets.
        boolean hasRs = (resultSetIdx++ == 0) ? hasResultSet : call.getMoreResults();
        if (!hasRs) {
          // By the JDBC contract, no result set together with an update count of -1 means there
          // are no more results.
          if (call.getUpdateCount() < 0) {
            break;
          }
        } else {
          // only process fetched result set if we haven't reached maxTotalRows
          if (totalRowCount < maxTotalRows) {
            // Example: maxRowsPerResultSet 100, maxTotalRows 250 and 200 rows already read give
            // min(100, 50) = 50 rows for this set.
            int remainingRowLimit = Math.min(maxRowsPerResultSet, (int) Math.max(maxTotalRows - totalRowCount, 0));
            List<ImmutableDictionary> resultSet = outputHandler.getProcedureResultSet(call, procedureName, remainingRowLimit);
            resultSets.add(resultSet);
            totalRowCount += resultSet.size();
          } else {
            numResultSetsSkipped++;
          }
        }
      }
      if (numResultSetsSkipped > 0) {
        LOG.warn("MaxTotalRows ({}) was reached and {} result sets were skipped", maxTotalRows, numResultSetsSkipped);
      }
      // The output handler gets whatever is left of the total row budget, which is 0 once
      // maxTotalRows has been reached.
      OutputHandler.OutputHandlerResult result = outputHandler.handleOutputParameters(call, procedureName, dbProcedureInputs, maxRowsPerResultSet,
          (int) Math.max(maxTotalRows - totalRowCount, 0));
      metrics.trackExecutionPhaseCompleted(StoredProcedureMetricCollector.Phase.EXECUTE);
      // Rows from output parameters count toward the metric total, but not toward the result-set
      // budget above.
      totalRowCount += result.getTotalRowCount();
      if (!autoCommitState) {
        conn.commit();
      }
      metrics.trackRowCount(totalRowCount);
      return new ProcedureExecutionResult(result.getParameters(), resultSets);
    } catch (Exception e) {
      if (!autoCommitState) {
        conn.rollback();
      }
      throw e;
    }
  }

  /**
   * Binds each parameter by its list position. An INOUT parameter passes both checks, so it is set
   * as an input and registered as an output at the same index.
   */
  private void registerInputParameters(CallableStatement call, String procedureName, List<DbProcedureInput> storedProcParams, DatabaseType databaseType)
      throws SQLException {
    for (int i = 0; i < storedProcParams.size(); i++) {
      int paramIndex = i + 1; // DBMS parameters are 1-indexed. Input list is 0-indexed. Therefore +1
      DbProcedureInput param = storedProcParams.get(i);
      if (param.getDbProcedureInputMetadata().isInput()) {
        if (param.getValue() == null) {
          LOG.debug("Registering input parameter [{}] for stored procedure [{}] with value [null]",
              param.getDbProcedureInputMetadata().getParameterName(), procedureName);
          // For PostgreSQL a null is bound with setObject and no type. Other databases use setNull
          // with the parameter's SQL type.
          if (databaseType == DatabaseType.POSTGRESQL) {
            call.setObject(paramIndex, null);
          } else {
            call.setNull(paramIndex, param.getDbProcedureInputMetadata().getSQLDataType());
          }
        } else {
          LOG.debug("Registering input parameter [{}] for stored procedure [{}] with value [{}]",
              param.getDbProcedureInputMetadata().getParameterName(), procedureName, param.getValue());
          call.setObject(paramIndex, param.getValue());
        }
      }
      if (param.getDbProcedureInputMetadata().isOutput()) {
        LOG.debug("Registering output parameter [{}] for stored procedure [{}]",
            param.getDbProcedureInputMetadata().getParameterName(), procedureName);
        call.registerOutParameter(paramIndex, param.getDbProcedureInputMetadata().getSQLDataType());
      }
    }
  }
}
