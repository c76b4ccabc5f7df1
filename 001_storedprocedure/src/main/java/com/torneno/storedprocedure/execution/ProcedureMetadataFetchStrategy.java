/*
 * Pluggable source of a procedure's parameter metadata. Given the descriptor, the JDBC
 * DatabaseMetaData, the database type and the input values keyed by name, an implementation
 * returns metadata for the procedure's inputs and may reject invalid or missing inputs.
 * getStrategyId returns a string naming the strategy.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.exceptions.InvalidParameterException;
import com.torneno.storedprocedure.exceptions.MissingInputsException;
import com.torneno.storedprocedure.util.DbProcedureInputMetadata;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface ProcedureMetadataFetchStrategy {

    /*
     * Get metadata and validated inputs for a procedure.
     */
    List<DbProcedureInputMetadata> getProcedureMetadata(
        ProcedureDescriptor procedureDescriptor,
        DatabaseMetaData metaData,
        DatabaseType databaseType,
        Map<String, Value> inputValues
    ) throws SQLException, InvalidParameterException, MissingInputsException;

    String getStrategyId();
}
