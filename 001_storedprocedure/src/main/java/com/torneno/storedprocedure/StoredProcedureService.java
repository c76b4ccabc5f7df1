package com.torneno.storedprocedure;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.storedprocedure.exceptions.StoredProcedureLocalizedException;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollector;
import com.torneno.storedprocedure.util.DataSourceId;
import com.torneno.storedprocedure.util.DbProcedureInput;
import com.torneno.storedprocedure.util.ProcedureExecutionResult;
import com.torneno.storedprocedure.util.UserDefinedProcedureInput;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Service for interacting with stored procedure SPI
 */
public interface StoredProcedureService {

    /**
     * Executes an execute stored procedure on an RDBMS.
     *
     * @param procedureName - the qualified procedure name i.e., <schema>.<procedure>
     * @param dataSourceId  - the ID used to fetch the data in a datasource
     * @param inputs        - a list of parameters for the stored procedure, as described in the procedure metadata
     * @param timeout       - the query timeout
     * @param autoCommit    - true: each statement commits on its own; false or null: one transaction, committed on success
     * @param scriptContext - the AppianScriptContext to use
     * @param collector     - the collector instance for metrics of the execution
     * @return              - a ProcedureExecutionResult object which contains data from the stored procedure, or error information
     * @throws StoredProcedureLocalizedException - a human-readable exception defining an error condition in running the query
     * @throws IOException                       - an IO Exception
     */
    ProcedureExecutionResult runStoredProcedureWithValidation(
        String procedureName,
        DataSourceId dataSourceId,
        List<UserDefinedProcedureInput> inputs,
        Integer timeout,
        Boolean autoCommit,
        AppianScriptContext scriptContext,
        StoredProcedureMetricCollector collector
    ) throws StoredProcedureLocalizedException, IOException, SQLException;

    /**
     * Executes an execute stored procedure on an RDBMS without validating the inputs.
     *
     * @param procedureName - the qualified procedure name i.e., <schema>.<procedure>
     * @param dataSourceId  - the ID used to fetch the data in a datasource
     * @param inputs        - a list of parameters for the stored procedure, as described in the procedure metadata
     * @param timeout       - the query timeout
     * @param autoCommit    - true: each statement commits on its own; false or null: one transaction, committed on success
     * @param scriptContext - the AppianScriptContext to use
     * @param collector     - the collector instance for metrics of the execution
     * @return              - a ProcedureExecutionResult object which contains data from the stored procedure, or error information
     * @throws StoredProcedureLocalizedException - a human-readable exception defining an error condition in running the query
     * @throws IOException                       - an IO Exception
     */
    ProcedureExecutionResult runStoredProcedureWithoutValidation(
        String procedureName,
        DataSourceId dataSourceId,
        List<DbProcedureInput> inputs,
        Integer timeout,
        Boolean autoCommit,
        AppianScriptContext scriptContext,
        StoredProcedureMetricCollector collector
    ) throws StoredProcedureLocalizedException, IOException, SQLException;
}
