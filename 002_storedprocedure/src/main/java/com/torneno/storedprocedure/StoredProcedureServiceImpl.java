/*
 * Runs a stored procedure against a data source chosen through a DataSourceId and the
 * DataSourceAccessor. The validated path opens a connection and derives the database type from the
 * connection metadata. It then checks the procedure name and converts the user inputs into
 * database parameters before handing everything to the executor. The unvalidated path skips
 * metadata and validation and passes the given database inputs straight through. Both paths record
 * metric phases in call order and close the connection once the executor returns or throws.
 */
package com.torneno.storedprocedure;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.exceptions.DuplicateParameterException;
import com.torneno.storedprocedure.exceptions.InvalidParameterException;
import com.torneno.storedprocedure.exceptions.MissingInputsException;
import com.torneno.storedprocedure.exceptions.MultipleProceduresFoundException;
import com.torneno.storedprocedure.exceptions.NoProcedureFoundException;
import com.torneno.storedprocedure.exceptions.StoredProcedureLocalizedException;
import com.torneno.storedprocedure.execution.ProcedureDescriptor;
import com.torneno.storedprocedure.execution.StoredProcedureExecutor;
import com.torneno.storedprocedure.execution.StoredProcedureValidator;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollector;
import com.torneno.storedprocedure.util.DataSourceId;
import com.torneno.storedprocedure.util.DbProcedureInput;
import com.torneno.storedprocedure.util.ProcedureExecutionResult;
import com.torneno.storedprocedure.util.StoredProcedureUtils;
import com.torneno.storedprocedure.util.UserDefinedProcedureInput;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredProcedureServiceImpl implements StoredProcedureService {
    private static final Logger LOG = LoggerFactory.getLogger(StoredProcedureServiceImpl.class);

    private final DataSourceAccessor dataSourceAccessor;
    private final StoredProcedureValidator validator;
    private final StoredProcedureExecutor executor;

    public StoredProcedureServiceImpl(final DataSourceAccessor dataSourceAccessor,
                                      final StoredProcedureValidator validator,
                                      final StoredProcedureExecutor executor) {
        this.dataSourceAccessor = dataSourceAccessor;
        this.validator = validator;
        this.executor = executor;
    }

    @Override
    public ProcedureExecutionResult runStoredProcedureWithValidation(String procedureName,
            DataSourceId dsId, List<UserDefinedProcedureInput> userDefinedProcedureInputs,
            Integer timeout, Boolean autoCommit, AppianScriptContext appianScriptContext, StoredProcedureMetricCollector metrics)
            throws StoredProcedureLocalizedException, IOException, SQLException {

        try (CloseableSpan span = TracingHelper.createDebugCloseableSpan(
                "StoredProcedureServiceImpl#runStoredProcedureWithValidation")) {

            // The DataSourceId decides how the accessor is used; an accessor exception ends the
            // call before any metric phase is recorded.
            final DataSource dataSource = dsId.getDataSource(this.dataSourceAccessor);
            metrics.trackExecutionPhaseCompleted(StoredProcedureMetricCollector.Phase.DS_LOOKUP);
            final String dataSourceDisplayName = dsId.getDataSourceDisplayName();
            // Try-with-resources closes the connection when the executor returns or throws,
            // including after a validation failure.
            try (Connection conn = dataSource.getConnection()) {
                metrics.trackExecutionPhaseCompleted(StoredProcedureMetricCollector.Phase.DS_GET_CONNECTION);
                final DatabaseMetaData databaseMetaData = conn.getMetaData();
                // The type comes from both the product name and the driver name and may be null;
                // the log call below guards against that.
                final DatabaseType databaseType = DatabaseType.getDatabaseType(databaseMetaData.getDatabaseProductName(), databaseMetaData.getDriverName());
                final ProcedureDescriptor procedureDescriptor = StoredProcedureUtils.getProcedureDescriptor(procedureName, databaseType, dsId);
                // The name is validated before the parameters, so a bad procedure name fails
                // before any input conversion.
                final List<DbProcedureInput> dbProcedureInputs = runValidationAndPrepareParameters(procedureDescriptor, userDefinedProcedureInputs,
                        databaseType, appianScriptContext, databaseMetaData);
                //track parameters here because we need validation to run first before collecting metric
                metrics.trackParameters(dbProcedureInputs.toString());
                // Phases are recorded in this order: DS_LOOKUP, DS_GET_CONNECTION, then VALIDATE.
                // Any phases after validation are left to the executor.
                metrics.trackExecutionPhaseCompleted(StoredProcedureMetricCollector.Phase.VALIDATE);
                LOG.debug(
                        "Executing stored procedure with context: Procedure: \"{}\", Data Source: \"{}\", Timeout: {}s, Procedure Inputs: {}, "
                                + "Procedure Parameters: {}, DatabaseType: {}", procedureName, dataSourceDisplayName, timeout, userDefinedProcedureInputs,
                        dbProcedureInputs, databaseType == null ? null : databaseType.getDisplayName()
                );

                // The same connection and metric collector carry through to execution.
                return executor.runStoredProcedure(conn, databaseType, procedureName, dbProcedureInputs, timeout, autoCommit, metrics);
            }
        }
    }

    /**
     * There is no name check, no metadata read and no VALIDATE phase here. The inputs reach the
     * executor exactly as given.
     */
    public ProcedureExecutionResult runStoredProcedureWithoutValidation(String procedureName, DataSourceId dsId,
            List<DbProcedureInput> dbProcedureInputs, Integer timeout, Boolean autoCommit, AppianScriptContext appianScriptContext, 
            StoredProcedureMetricCollector metrics) throws StoredProcedureLocalizedException, IOException, SQLException {

        try (CloseableSpan span = TracingHelper.createDebugCloseableSpan(
                "StoredProcedureServiceImpl#runStoredProcedureWithoutValidation")) {

            final DataSource dataSource = dsId.getDataSource(this.dataSourceAccessor);
            metrics.trackExecutionPhaseCompleted(StoredProcedureMetricCollector.Phase.DS_LOOKUP);
            try (Connection conn = dataSource.getConnection()) {
                metrics.trackExecutionPhaseCompleted(StoredProcedureMetricCollector.Phase.DS_GET_CONNECTION);
                metrics.trackParameters(dbProcedureInputs.toString());
                // Passes a null database type because no metadata is read on this path.
                return executor.runStoredProcedure(conn, null, procedureName, dbProcedureInputs, timeout, autoCommit, metrics);
            }
        }
    }

    /**
     * Delegates both steps to the validator. Only SQLExceptions from the name check are logged
     * here, at debug level, before being rethrown unchanged. Exceptions from the parameter step
     * propagate without logging.
     */
    private List<DbProcedureInput> runValidationAndPrepareParameters(ProcedureDescriptor procedureDescriptor,
                                                                     List<UserDefinedProcedureInput> userDefinedProcedureInputs,
                                                                     DatabaseType databaseType, AppianScriptContext scriptContext,
                                                                     DatabaseMetaData databaseMetaData)
            throws SQLException, InvalidParameterException, MultipleProceduresFoundException, NoProcedureFoundException,
            DuplicateParameterException, MissingInputsException {
        try {
            validator.validateProcedureName(procedureDescriptor, databaseMetaData);
        } catch (SQLException e) {
            LOG.debug("Error getting procedures from metadata.", e);
            throw e;
        }

        // Returns the parameters in the form the executor expects, built from the user inputs, the
        // procedure descriptor and the database metadata.
        return validator.getValidatedProcedureParameters(procedureDescriptor, userDefinedProcedureInputs,
                 databaseType, scriptContext, databaseMetaData
        );
    }
}
