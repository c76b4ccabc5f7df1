package com.torneno.storedprocedure.execution;

import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.exceptions.InvalidParameterException;
import com.torneno.storedprocedure.util.DbProcedureInputMetadata;
import com.torneno.storedprocedure.util.ProcedureMetadataConstants;
import com.torneno.storedprocedure.util.StoredProcedureParameterType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds parameter metadata from DatabaseMetaData.getProcedureColumns. It produces one entry per
 * IN, OUT or INOUT column, in the order the driver returns them.
 */
public class QueryingProcedureMetadataFetchStrategy implements ProcedureMetadataFetchStrategy {

    public static final String STRATEGY_ID = "QUERYING_STRATEGY";
    private static final Logger LOG = LoggerFactory.getLogger(QueryingProcedureMetadataFetchStrategy.class);

    @Override
    public List<DbProcedureInputMetadata> getProcedureMetadata(
        ProcedureDescriptor procedureDescriptor,
        DatabaseMetaData metaData,
        DatabaseType databaseType,
        Map<String, Value> parameterMapping
    ) throws SQLException, InvalidParameterException {

        // A null column pattern asks for every column of the procedure.
        try (ResultSet colRs = metaData.getProcedureColumns(
            procedureDescriptor.getCatalogName(), procedureDescriptor.getSchemaName(), procedureDescriptor.getProcedureName(), null
        )) {
            // Carriage returns and newlines are replaced so the name cannot split or forge log
            // lines.
            String procedureName = procedureDescriptor.getProcedureName().replace('\r', '_').replace('\n', '_');
            List<DbProcedureInputMetadata> metadataList = new ArrayList<>();

            // resultSet will be empty if no input metadata exists
            while (colRs.next()) {
                short columnType = colRs.getShort(ProcedureMetadataConstants.COLUMN_TYPE_KEY);
                String columnName = colRs.getString(ProcedureMetadataConstants.COLUMN_NAME_KEY);
                int dataType = colRs.getInt(ProcedureMetadataConstants.DATA_TYPE_KEY);
                String typeName = colRs.getString(ProcedureMetadataConstants.TYPE_NAME_KEY);

                // Before logging user-generated input, we must remove any carriage returns or newline characters
                if (columnName != null) {
                    columnName = columnName.replace('\r', '_').replace('\n', '_');
                }
                if (typeName != null) {
                    typeName = typeName.replace('\r', '_').replace('\n', '_');
                }

                LOG.debug("[{}] has column [{}] with data type [{}] type name [{}] and column type [{}]",
                    procedureName, columnName, dataType, typeName, columnType);

                // The type is resolved after logging, so the log shows the driver's raw type code.
                dataType = resolveDataType(dataType, typeName);

                // Columns without a name are skipped and get no entry. SQL Server parameter names
                // carry a leading @, which is stripped before the SQLSERVER mapping check below so
                // the name can match parameterMapping keys.
                if (columnName == null) {
                    LOG.debug("Parameter name obtained from definition of stored procedure [{}] was null",
                        procedureName);
                    continue;
                } else if (columnName.startsWith("@")) {
                    columnName = columnName.substring(1);
                }

                StoredProcedureParameterType parameterType;
                switch (columnType) {
                    case DatabaseMetaData.procedureColumnIn:
                        parameterType = StoredProcedureParameterType.INPUT;
                        break;
                    case DatabaseMetaData.procedureColumnInOut:
                        // On SQLServer, INOUT parameters that aren't bound in the mapping are treated as OUTPUT
                        parameterType = (databaseType == DatabaseType.SQLSERVER && !parameterMapping.containsKey(columnName))
                            ? StoredProcedureParameterType.OUTPUT
                            : StoredProcedureParameterType.INOUT;
                        break;
                    case DatabaseMetaData.procedureColumnOut:
                        parameterType = StoredProcedureParameterType.OUTPUT;
                        break;
                    // Return columns never produce an entry, so a routine's return value is not
                    // treated as a parameter.
                    case DatabaseMetaData.procedureColumnReturn:
                        // nothing to do with procedureColumnReturn types
                        continue;
                    // Any other column type, such as procedureColumnResult or
                    // procedureColumnUnknown, aborts the whole lookup.
                    default:
                        LOG.error("Unsupported input for the procedure. Column type: [{}] . Column name: [{}]",
                            columnType, columnName);
                        throw new InvalidParameterException(columnName, String.valueOf(columnType));
                }

                DbProcedureInputMetadata dbProcedureInputMetadata = new DbProcedureInputMetadata(columnName, parameterType, dataType);
                metadataList.add(dbProcedureInputMetadata);
            }

            return metadataList;
        }
    }

    @Override
    public String getStrategyId() {
        return STRATEGY_ID;
    }

    /**
     * DatabaseMetaData#getProcedureColumns allows a column type of OTHER when resolutions for
     * types from the JDBC Type Code list (vendor specific types in Java.sql.Types) are ambiguous.
     * This method resolves specific vendor dependent identifiers that we support.
     *
     * @param sqlDataType returned from DatabaseMetaData#getProcedureColumns
     * @param sqlTypeName returned from DatabaseMetaData#getProcedureColumns
     * @return a value from {@link Types} that maps to the given type name, or sqlDataType
     */
    private static int resolveDataType(int sqlDataType, String sqlTypeName) {
        // Only OTHER is remapped, and type names must match exactly, including case. An
        // unrecognised or missing name keeps OTHER, which OutputHandler handles as unsupported.
        if (sqlDataType != Types.OTHER || sqlTypeName == null) {
            return sqlDataType;
        }

        switch (sqlTypeName) {
            case "REF CURSOR":
                return Types.REF_CURSOR;
            case "FLOAT":
                return Types.FLOAT;
            case "CLOB":
                return Types.CLOB;
            case "BOOLEAN":
                return Types.BOOLEAN;
            default:
                LOG.debug("Data type OTHER could not be resolved to a known type");
                return sqlDataType;
        }
    }
}
