/*
 * Looks up when a stored procedure was last altered by querying the database's catalog views, for
 * MariaDB and Oracle only. getLastAlteredTimestamp gets its query from buildQuery, which also
 * appends the schema value to the bind list when a schema is given. It then binds the values in
 * order and expects at most one row. Every lookup problem other than an unsupported database type
 * ends in a logged warning and an empty Optional.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.rdbms.datasource.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcedureLastAlteredProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ProcedureLastAlteredProvider.class);

    /**
     * Both dialect queries alias their result to LAST_ALTERED so that one column name reads
     * either; the Oracle query converts its value with TO_TIMESTAMP.
     */
    static final String MARIADB_QUERY_LAST_ALTERED =
        "SELECT LAST_ALTERED AS LAST_ALTERED FROM information_schema.routines where ROUTINE_TYPE = 'PROCEDURE' AND ROUTINE_NAME = ?";
    /**
     * The schema fragments are appended only when a schema is given, adding one more placeholder
     * that must be bound after the procedure name.
     */
    static final String MARIADB_SCHEMA_FRAGMENT = " AND ROUTINE_SCHEMA = ?";
    static final String ORACLE_QUERY_LAST_ALTERED =
        "SELECT TO_TIMESTAMP(TIMESTAMP, 'RR-MM-DD HH24:MI:SS') AS LAST_ALTERED FROM ALL_OBJECTS WHERE OBJECT_TYPE = 'PROCEDURE' AND OBJECT_NAME = ?";
    static final String ORACLE_SCHEMA_FRAGMENT = " AND OWNER = ?";
    static final String LAST_ALTERED_COLUMN_NAME = "LAST_ALTERED";

    public Optional<Timestamp> getLastAlteredTimestamp(Connection conn, ProcedureDescriptor procedureDescriptor, DatabaseType databaseType) {
        String procedureName = procedureDescriptor.getProcedureName();
        String schemaName = procedureDescriptor.getSchemaName();
        boolean hasSchema = !Strings.isNullOrEmpty(schemaName);

        // Bind values in placeholder order: the procedure name first, then the schema if
        // buildQuery adds it.
        List<String> params = new ArrayList<>();
        params.add(procedureName);
        // buildQuery runs outside the try, so an unsupported DatabaseType throws
        // IllegalArgumentException to the caller instead of returning empty.
        String query = buildQuery(databaseType, params, hasSchema, schemaName);

        Timestamp lastAltered = null;
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                boolean first = true;
                while (rs.next()) {
                    // A second row means the name is ambiguous, for example the same procedure in
                    // several schemas when no schema was given, so no timestamp is returned.
                    if (!first) {
                        LOG.warn("Multiple procedures found while fetching lastAltered timestamp. procedureName: {}", procedureName);
                        return Optional.empty();
                    }
                    lastAltered = rs.getTimestamp(LAST_ALTERED_COLUMN_NAME);
                    first = false;
                }
            } catch (Exception e) {
                LOG.warn("Unexpected exception while using ResultSet. procedureName: {}", procedureName, e);
                return Optional.empty();
            }
        } catch (Exception e) {
            LOG.warn("Unexpected exception while fetching lastAltered timestamp. procedureName: {}", procedureName, e);
            return Optional.empty();
        }

        // Reached both when no row matched and when the single row held a NULL LAST_ALTERED.
        if (lastAltered == null) {
            LOG.warn("No procedures found while fetching lastAltered timestamp. procedureName: {}", procedureName);
            return Optional.empty();
        }

        LOG.debug("Found lastAltered timestamp. procedureName: {}; lastAltered: {}", procedureName, lastAltered);
        return Optional.of(lastAltered);
    }

    /**
     * Mutates params as a side effect, so it must run before the values are bound.
     */
    private String buildQuery(DatabaseType databaseType, List<String> params, boolean hasSchema, String schemaName) throws IllegalArgumentException {
        String query;
        switch (databaseType) {
            case MARIADB:
                query = MARIADB_QUERY_LAST_ALTERED;
                if (hasSchema) {
                    query += MARIADB_SCHEMA_FRAGMENT;
                    params.add(schemaName);
                }
                break;
            case ORACLE:
                query = ORACLE_QUERY_LAST_ALTERED;
                if (hasSchema) {
                    query += ORACLE_SCHEMA_FRAGMENT;
                    params.add(schemaName);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported DatabaseType: " + databaseType);
        }
        return query;
    }
}
