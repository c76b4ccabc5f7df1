/*
 * Converts what a stored procedure call returns into portable Values. handleOutputParameters reads
 * each output parameter of a CallableStatement by its SQL type into a dictionary keyed by
 * parameter name. getProcedureResultSet turns a result set into a list of row dictionaries keyed
 * by column label. Ref-cursor output parameters go through the same private row reader, so one row
 * budget is shared by all cursors of a call, and the rows used are reported back in
 * OutputHandlerResult. Both row paths check column labels before reading any row, cap the rows
 * taken per result set, and close the result set they read.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.type.Cast;
import com.torneno.storedprocedure.exceptions.DuplicateColumnLabelException;
import com.torneno.storedprocedure.exceptions.EmptyColumnLabelException;
import com.torneno.storedprocedure.util.DbProcedureInput;
import com.torneno.storedprocedure.util.DbProcedureInputMetadata;
import com.torneno.storedprocedure.util.ImmutableDictionaryBuilder;
import com.torneno.storedprocedure.util.StoredProcedureUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputHandler {
    private static final Logger LOG = LoggerFactory.getLogger(OutputHandler.class);

    /**
     * Pairs the output-parameter dictionary with the number of rows read from ref-cursor
     * parameters while building it; rows read through getProcedureResultSet are not part of this
     * count.
     */
    public static class OutputHandlerResult {
        private final ImmutableDictionary parameters;
        private final long totalRowCount;

        public OutputHandlerResult(ImmutableDictionary parameters, long totalRowCount) {
            this.parameters    = parameters;
            this.totalRowCount = totalRowCount;
        }

        public ImmutableDictionary getParameters() {
            return parameters;
        }

        public long getTotalRowCount() {
            return totalRowCount;
        }
    }

    /**
     * dbProcedureInputs must be in the procedure's parameter order, because the position of each
     * entry, input or output, is its JDBC parameter index. Only entries marked as output are read,
     * and their names become keys in the result. totalRowLimit is a budget over all ref cursors of
     * this call; maxRowsPerResultSet caps each single cursor.
     */
    public OutputHandlerResult handleOutputParameters(CallableStatement call, String procedureName, List<DbProcedureInput> dbProcedureInputs,
            int maxRowsPerResultSet, int totalRowLimit) throws SQLException, IOException, EmptyColumnLabelException, DuplicateColumnLabelException {
        ImmutableDictionaryBuilder parameters = ImmutableDictionaryBuilder.builder();
        Value<?> outputVal;
        // JDBC parameter index, 1-based; it advances for every entry so that input parameters
        // still take up their slot.
        int pos = 1;
        long totalRowCount = 0;

        for (DbProcedureInput param : dbProcedureInputs) {
            DbProcedureInputMetadata paramMetadata = param.getDbProcedureInputMetadata();
            if (paramMetadata.isOutput()) {
                String paramName = paramMetadata.getParameterName();

                // Once the budget is spent, later cursors are not opened and their parameter is
                // left out of the result; with totalRowLimit 0 every cursor is skipped.
                if (paramMetadata.getSQLDataType() == Types.REF_CURSOR && totalRowCount >= totalRowLimit) {
                    LOG.warn("Reached the maximum total number of result set rows of {}, skipping result set from refcursor for parameter: {}", totalRowLimit, paramName);
                    // continue bypasses the pos++ at the end of the loop, so the index is advanced
                    // here to keep the later parameters aligned.
                    pos++;
                    continue;
                }

                switch (param.getDbProcedureInputMetadata().getSQLDataType()) {
                    case Types.LONGNVARCHAR:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR: {
                        outputVal = Type.STRING.valueOf(call.getString(pos));
                        break;
                    }
                    case Types.BIT:
                    case Types.BOOLEAN: {
                        // The BOOLEAN value is built from 1 or 0 rather than from the Java
                        // boolean.
                        outputVal = Type.BOOLEAN.valueOf(call.getBoolean(pos) ? 1 : 0);
                        break;
                    }
                    case Types.TINYINT:
                    case Types.INTEGER: {
                        outputVal = Type.INTEGER.valueOf(call.getInt(pos));
                        break;
                    }
                    case Types.BIGINT: {
                        // A value outside the int range is held as a double, as BIGINT columns are.
                        long bigint = call.getLong(pos);
                        // Casting to int and comparing detects overflow: 3000000000 casts to
                        // -1294967296, which differs, so it becomes 3.0E9, while 42 survives the
                        // cast and stays an INTEGER.
                        outputVal = bigint == (int) bigint ? Type.INTEGER.valueOf((int) bigint) : Type.DOUBLE.valueOf((double) bigint);
                        break;
                    }
                    case Types.NUMERIC: {
                        // getBigDecimal returns null on SQL NULL, so it is checked before
                        // doubleValue; any precision beyond a double is lost.
                        BigDecimal bigDecimal = call.getBigDecimal(pos);
                        outputVal = Type.DOUBLE.valueOf(bigDecimal == null ? null : bigDecimal.doubleValue());
                        break;
                    }
                    case Types.DECIMAL:
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE: {
                        outputVal = Type.DOUBLE.valueOf(call.getDouble(pos));
                        break;
                    }
                    case Types.SMALLINT: {
                        outputVal = Type.INTEGER.valueOf((int) call.getShort(pos));
                        break;
                    }
                    case Types.DATE: {
                        outputVal = Type.DATE.valueOf(Cast.toKDate(call.getDate(pos)));
                        break;
                    }
                    case Types.TIME: {
                        outputVal = Type.TIME.valueOf(Cast.toKTime(call.getTime(pos)));
                        break;
                    }
                    case Types.TIMESTAMP: {
                        outputVal = Type.TIMESTAMP.valueOf(Cast.toKTimestamp(call.getTimestamp(pos)));
                        break;
                    }
                    case Types.CLOB:
                    case Types.NCLOB: {
                        Clob clob = call.getClob(pos);
                        // A null Clob is mapped straight to the null value, so readStringFromClob
                        // is never handed null.
                        outputVal = clob == null ? Type.NULL.nullValue() : Type.STRING.valueOf(StoredProcedureUtils.readStringFromClob(clob));
                        break;
                    }
                    // REF_CURSOR returns its result set when the object is accessed
                    case Types.REF_CURSOR: {
                        Object rs = call.getObject(pos);
                        if (rs == null) {
                            outputVal = Type.NULL.nullValue();
                        } else {
                            // Rows this cursor may read: the smaller of the per-set cap and what
                            // is left of the total budget, floored at 0. With maxRowsPerResultSet
                            // 500, totalRowLimit 1000 and 700 rows already read, the limit is 300.
                            // Taking the min with an int keeps the long result inside int range
                            // for the cast.
                            int limit = (int) Math.min(maxRowsPerResultSet, Math.max(totalRowLimit - totalRowCount, 0));
                            List<ImmutableDictionary> cursorResultSet;
                            // The cursor is closed as soon as its rows are copied into
                            // dictionaries.
                            try (ResultSet cursor = (ResultSet) rs) {
                                cursorResultSet = getProcedureResultSet(cursor, procedureName, limit);
                            }

                            // Only the rows actually returned are charged, so a short cursor
                            // leaves the rest of the budget to later ones.
                            totalRowCount += cursorResultSet.size();

                            outputVal = Type.LIST_OF_MAP.valueOf(cursorResultSet.toArray(new ImmutableDictionary[0]));
                        }
                        break;
                    }
                    default:
                        // A null outputVal marks the type as unsupported; the check after the
                        // switch then leaves the parameter out of the result entirely.
                        outputVal = null;
                        int dataType = param.getDbProcedureInputMetadata().getSQLDataType();
                        // A vendor-specific id has no JDBCType, so it is looked up without valueOf,
                        // which would throw.
                        String typeName = Arrays.stream(JDBCType.values()).filter(type -> type.getVendorTypeNumber() == dataType)
                                .map(JDBCType::getName).findFirst().orElse("vendor specific");
                        LOG.debug("The datatype {} (id: {}) for output parameter {} is not supported.",
                                typeName, dataType, paramName);
                }

                if (outputVal != null) {
                    // wasNull refers to the last getter called on the statement, which is the one
                    // in the switch for this parameter; it catches SQL NULL that getInt,
                    // getBoolean, getDouble and the like report as 0 or false.
                    if (call.wasNull()) {
                        parameters.put(paramName, Type.NULL.nullValue());
                    } else {
                        parameters.put(paramName, outputVal);
                    }
                }
            }
            pos++;
        }

        return new OutputHandlerResult(parameters.build(), totalRowCount);
    }

    /**
     * Reads the call's current result set, capped at resultSetRowLimit rows, and closes it
     * afterwards. Rows read here are not added to any running total.
     */
    public List<ImmutableDictionary> getProcedureResultSet(CallableStatement call, String procedureName, int resultSetRowLimit) throws
            IOException, SQLException, EmptyColumnLabelException, DuplicateColumnLabelException {

        try (ResultSet rs = call.getResultSet()) {
            return getProcedureResultSet(rs, procedureName, resultSetRowLimit);
        }
    }

    /**
     * Column labels and types are read once from the metadata and reused for every row. The first
     * empty or repeated label throws before any row is read, so a failing set yields no partial
     * list.
     */
    private List<ImmutableDictionary> getProcedureResultSet(ResultSet rs, String procedureName, int resultSetRowLimit) throws
            SQLException, IOException, EmptyColumnLabelException, DuplicateColumnLabelException {

        ResultSetMetaData resultSetMetaData = rs.getMetaData();
        int columnCount = resultSetMetaData.getColumnCount();
        String[] columnLabels = new String[columnCount];
        int[] columnTypes = new int[columnCount];
        // add returns false for a label already seen, which is how duplicates are detected; the
        // match is exact and case-sensitive.
        Set<String> uniqueColumnLabels = new HashSet<>(columnCount);

        for (int i = 0; i < columnCount; ++i) {
            // JDBC columns and parameters are 1-indexed
            int iCol = i + 1;
            columnLabels[i] = resultSetMetaData.getColumnLabel(iCol);
            String columnLabel = columnLabels[i];

            if (Strings.isNullOrEmpty(columnLabel)) {
                throw new EmptyColumnLabelException(iCol);
            } else if (!uniqueColumnLabels.add(columnLabel)) {
                throw new DuplicateColumnLabelException(columnLabel);
            }
            // Types are cached per column so that addRow can switch on them without querying the
            // metadata for each row.
            columnTypes[i] = resultSetMetaData.getColumnType(iCol);
            LOG.debug("{} rs has column {} with data type {} ({})", procedureName, columnLabel, columnTypes[i],
                    resultSetMetaData.getColumnTypeName(iCol));

        }

        List<ImmutableDictionary> resultList = new ArrayList<>();

        // The size check comes first, so once the cap is reached next() is not called and the
        // extra row stays unread for the probe below. With resultSetRowLimit 0 the loop reads
        // nothing.
        while (resultList.size() < resultSetRowLimit && rs.next()) {
            ImmutableDictionaryBuilder row = ImmutableDictionaryBuilder.builder();

            for (int i = 0; i < columnCount; i++) {
                // JDBC columns and parameters are 1-indexed
                int iCol = i + 1;
                String columnLabel = columnLabels[i];

                // SQL NULL is caught here for every type, so addRow only sees non-null values and
                // its primitive getters never turn NULL into 0 or false.
                if (rs.getObject(iCol) == null) {
                    row.put(columnLabel, Type.NULL.nullValue());
                } else {
                    addRow(row, columnLabel, columnTypes[i], rs, iCol);
                }
            }
            resultList.add(row.build());
        }

        // If there are more rows, a non-exhaustive result set was returned and should be logged
        // Check with next() and ignore any exception it throws
        boolean hasRowsRemaining = false;
        try {
            // If the loop ended because next() already returned false, this is a second call past
            // the end, which some drivers answer with an SQLException instead of false; that is
            // why the exception is swallowed.
            hasRowsRemaining = rs.next();
        } catch (Exception e) {
            // No behavior. If an exception is thrown, we don't know if there are additional rows or not
        }

        if (hasRowsRemaining) {
            LOG.warn("Result set was truncated to {} rows due to size limits.", resultSetRowLimit);
        }

        return resultList;
    }

    /**
     * Adds one non-null column value to the row under its label; any type not listed is skipped,
     * so the row has no key for that column. Unlike the output-parameter path, BIGINT is always
     * stored as a double here, so 42 becomes 42.0, and NUMERIC is read with getDouble instead of
     * through BigDecimal.
     */
    private void addRow(ImmutableDictionaryBuilder row, String columnLabel, int columnType, ResultSet rs, int iCol) throws SQLException, IOException {
        switch (columnType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR: {
                row.put(columnLabel, Type.STRING.valueOf(rs.getString(iCol)));
                break;
            }
            case Types.CLOB:
            case Types.NCLOB: {
                row.put(columnLabel, Type.STRING.valueOf(StoredProcedureUtils.readStringFromClob(rs.getClob(iCol))));
                break;
            }
            case Types.BIGINT: {
                row.put(columnLabel, Type.DOUBLE.valueOf((double) rs.getLong(iCol)));
                break;
            }
            case Types.BIT:
            case Types.BOOLEAN: {
                row.put(columnLabel, Type.BOOLEAN.valueOf(rs.getBoolean(iCol) ? 1 : 0));
                break;
            }
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT: {
                row.put(columnLabel, Type.INTEGER.valueOf(rs.getInt(iCol)));
                break;
            }
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC:
            case Types.REAL: {
                row.put(columnLabel, Type.DOUBLE.valueOf(rs.getDouble(iCol)));
                break;
            }
            case Types.DATE: {
                row.put(columnLabel, Type.DATE.valueOf(Cast.toKDate(rs.getDate(iCol))));
                break;
            }
            case Types.TIME: {
                row.put(columnLabel, Type.TIME.valueOf(Cast.toKTime(rs.getTime(iCol))));
                break;
            }
            case Types.TIMESTAMP: {
                row.put(columnLabel, Type.TIMESTAMP.valueOf(Cast.toKTimestamp(rs.getTimestamp(iCol))));
                break;
            }
            default: {
                LOG.debug("The datatype {} for {} is not supported.", columnType, columnLabel);
            }
        }
    }
}
