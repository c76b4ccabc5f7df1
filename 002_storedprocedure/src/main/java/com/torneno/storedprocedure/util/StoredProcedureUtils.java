package com.torneno.storedprocedure.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.execution.ProcedureDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StoredProcedureUtils {
    private static final Logger LOG = LoggerFactory.getLogger(StoredProcedureUtils.class);

    /** A maximum length we allow for CLOB conversion.  */
    public static final int MAX_INT_CLOB_LENGTH = 1024 * 128; // 128K characters

    /**
     * Key for the map that will be displayed to the user if the procedure
     * executed successfully and returned.
     */
    public static final String SUCCESS_KEY = "success";
    /**
     * Key for the map that will be displayed to the user if the procedure
     * executed unsuccessfully.
     */
    public static final String ERROR_KEY = "error";

    /** Key for the map that will store the procedure output parameters */
    public static final String PARAMS_KEY = "parameters";

    /** Results from the actual SP execution. Should only be accessed if there are no errors. */
    public static final String RESULT_SETS_KEY = "results";


    
    
    /**
     * Array of keyword that should be used when returning an error from a stored procedure.
     */
    private static final String[] OUTPUT_KEYWORDS_ON_ERROR = {SUCCESS_KEY, ERROR_KEY,
                                                                PARAMS_KEY, RESULT_SETS_KEY};

    /**
     * Array of keyword that should be used when returning a successful response from a stored procedure.
     */
    private static final String[] OUTPUT_KEYWORDS_ON_SUCCESS = {SUCCESS_KEY,
                                                                PARAMS_KEY, RESULT_SETS_KEY};
    
    /**
     * Private constructor to prevent instantiation
     */
    private StoredProcedureUtils() { }
    
    /**
     * Reads the contents of a <sql>CLOB</sql> and returns as a <class>String</class>
     * @param clob the <sql>CLOB</sql>
     * @return
     *          a <class>String</class> representation of the <sql>CLOB</sql>
     * @throws IOException
     *          if there was a problem reading from the character stream.
     * @throws SQLException
     *          if there was a problem reading the <sql>CLOB</sql>.
     */
    public static String readStringFromClob(Clob clob) throws IOException, SQLException {
        // Preallocates the full cap of 131072 chars up front, whatever the CLOB's actual size.
        StringBuilder builder = new StringBuilder(MAX_INT_CLOB_LENGTH);
        
        try (Reader reader = clob.getCharacterStream()) {
            char[] charArray = new char[4096];
            int length = 0;
            // Read set-sized chunks in until we've read a certain length or until the stream ends
            while (builder.length() < MAX_INT_CLOB_LENGTH && (length = reader.read(charArray)) != -1) {
                builder.append(charArray, 0, length); 
            }
        }
            
        return builder.toString();
    }
    
    /**
     * Constructs the full name of the procedure (with catalog and schema) from its parts
     * 
     * @param catalog the procedure's catalog (nullable)
     * @param schema the procedure's schema (nullable)
     * @param procName the procedure's name (not null or empty)
     * @param databaseType determines which part of the name is catalog and which is schema
     * @return the full procedure name (not null)
     */
    public static String getFullProcedureName(String catalog, String schema, String procName, DatabaseType databaseType) {
        if (Strings.isNullOrEmpty(procName)) {
            throw new IllegalArgumentException("Procedure name must not be null or empty");
        }
        String name = procName;
        String secondPart;
        String firstPart;

        if (hasSchemaAsSecondPart(databaseType)) {
            secondPart = schema;
            firstPart = catalog;
        } else {
            secondPart = catalog;
            firstPart = schema;
        }
        // The second part is prepended first so it lands next to the name. Only null parts are
        // skipped, so an empty string still adds a dot. For SQL Server, catalog "db", schema "dbo"
        // and name "p" give "db.dbo.p". For other types, schema "s" and catalog "c" give "s.c.p".
        if (secondPart != null) {
            name = secondPart + "." + name;
        }
        if (firstPart != null) {
            name = firstPart + "." + name;
        }
        return name;
    }
    
    /**
     * Produces a [ProcedureDescriptor] containing the procedure's schema, name, and catalog name (if applicable) from the full procedure name.
     * Expects the full name to be dot-delimited catalog, schema, and then procedure name, with catalog and/or schema being 
     * optional. If two components are found after splitting by '.', the first is taken as the schema and the catalog
     * is left empty. Otherwise, unless exactly 3 components are found, the whole name is used as the procedure name
     * and catalog and schema are left empty.
     * 
     * @param procedureName the procedure name as it appears in the procedure table, dot-delimited (not null, not empty)
     * @param databaseType the type of database the procedure belongs to
     * @param dataSourceId the id of the data source the procedure belongs to
     * @return the procedure descriptor (not null)
     */
    public static ProcedureDescriptor getProcedureDescriptor(String procedureName, DatabaseType databaseType, DataSourceId dataSourceId) {
        if (Strings.isNullOrEmpty(procedureName)) {
            throw new IllegalArgumentException("Procedure name must not be null or empty");
        }
        
        // split drops trailing empty strings. "a.b." yields 2 parts, and "..." yields 0 parts,
        // which falls through to using the whole name. A leading dot gives an empty first part, so
        // ".p" has schema "".
        String[] nameParts = procedureName.split("\\.");
        if (nameParts.length == 3) {
            boolean isSchemaSecondPart = hasSchemaAsSecondPart(databaseType);
            
            String schemaName = isSchemaSecondPart ? nameParts[1] : nameParts[0];
            String catalogName = isSchemaSecondPart ? nameParts[0] : nameParts[1];
            String splitProcedureName = nameParts[2];
            return new ProcedureDescriptor(catalogName, schemaName, splitProcedureName, dataSourceId);
        } else if (nameParts.length == 2) {
            String schemaName = nameParts[0];
            String splitProcedureName = nameParts[1];
            return new ProcedureDescriptor(null, schemaName, splitProcedureName, dataSourceId);
        } else if (nameParts.length > 3) {
            LOG.warn("Procedure name {} is invalid, found too many components to the name.", procedureName);
        }
        
        return new ProcedureDescriptor(null, null, procedureName, dataSourceId);
    }
    
    /**
     * Converts a ProcedureExecutionResult object to its Appian return value (a map)
     * 
     * @param result the result
     * @return the return value 
     */
    public static Value<?> convertExecutionResultToValue(ProcedureExecutionResult result) {
        try {
            List<List<ImmutableDictionary>> resultSets = result.getResultSets();
            ImmutableDictionary outputParameters = result.getOutputParameters();
            // A missing output-parameter map becomes an empty one, so the success map always holds
            // a map under PARAMS_KEY.
            if (outputParameters == null || outputParameters.isNull()) {
                outputParameters = ImmutableDictionary.empty();
            }
            
            
            // One list-of-maps value per result set, in the order the execution returned them. A
            // null result set list fails here.
            Value<?>[] resultSetVals = new Value[resultSets.size()];
            for (int i = 0; i < resultSetVals.length; i++) {
                ImmutableDictionary[] resultSetRows = resultSets.get(i).toArray(new ImmutableDictionary[0]);
                Value<ImmutableDictionary[]> v = Type.LIST_OF_MAP.valueOf(resultSetRows);
                resultSetVals[i] = v;
            }
    
            return createSuccessReturnMap(outputParameters, resultSetVals);
        } catch (RuntimeException e) {
            LOG.debug("Error converting procedure execution results to value: ", e);
            throw e;
        }
    }
    
    /**
     * Whether the database type names procedures as catalog.schema.name
     * (rather than schema.catalog.name).
     */
    public static boolean hasSchemaAsSecondPart(DatabaseType databaseType) {
        // Only these two types put the schema in the middle. Every other type, including unknown
        // ones, is treated as schema.catalog.name.
        return databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.POSTGRESQL;
    }
    
    /**
     * Returns a map that should be returned when an error occurs during the execution of the stored procedure
     * 
     * @param errorMsg the error message to be returned
     * @return the map
     */
    public static Value<?> createErrorReturnMap(String errorMsg) {
        // Values are matched to OUTPUT_KEYWORDS_ON_ERROR by position, so this order must stay in
        // step with that array.
        Value<?>[] returnVals = { Value.FALSE, Type.STRING.valueOf(errorMsg),
            ImmutableDictionary.emptyValue(), Type.LIST.valueOf(new Value[0])};
        return Type.MAP.valueOf(new ImmutableDictionary(
                OUTPUT_KEYWORDS_ON_ERROR,
                returnVals));
    }

    /**
     * Returns a map that should be returned when no error occurs during the execution of the stored procedure.
     * 
     * @param outputParameters Output results from stored procedure
     * @param resultSetVals Results of the stored procedure
     * @return the map
     */
    public static Value<?> createSuccessReturnMap(ImmutableDictionary outputParameters, Value<?>[] resultSetVals) {
        // Values are matched to OUTPUT_KEYWORDS_ON_SUCCESS by position. The success map has no
        // ERROR_KEY entry.
        Value<?>[] returnVals = { Value.TRUE,
                Type.MAP.valueOf(outputParameters),
                Type.LIST.valueOf(resultSetVals)
            };
        return Type.MAP.valueOf(new ImmutableDictionary(
                OUTPUT_KEYWORDS_ON_SUCCESS,
                returnVals));
    }
}
