package com.torneno.storedprocedure.execution;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.exceptions.StoredProcedureLocalizedException;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollector;
import com.torneno.storedprocedure.util.DbProcedureInput;
import com.torneno.storedprocedure.util.ProcedureExecutionResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Runs a named procedure over a connection the caller supplies and returns data or error
 * information in a ProcedureExecutionResult. The two overloads differ only in taking inputs, a
 * timeout and an autocommit flag.
 */
public interface StoredProcedureExecutor {

    /*
     * Execute stored procedure without inputs.
     */
    ProcedureExecutionResult runStoredProcedure(
        Connection conn,
        DatabaseType databaseType,
        String procedureName,
        StoredProcedureMetricCollector collector
    ) throws IOException, SQLException, StoredProcedureLocalizedException;

    /*
     * Execute stored procedure with the given inputs.
     */
    ProcedureExecutionResult runStoredProcedure(
        Connection conn,
        DatabaseType databaseType,
        String procedureName,
        List<DbProcedureInput> inputs,
        Integer timeout,
        Boolean autoCommit,
        StoredProcedureMetricCollector collector
    ) throws IOException, SQLException, StoredProcedureLocalizedException;
}
