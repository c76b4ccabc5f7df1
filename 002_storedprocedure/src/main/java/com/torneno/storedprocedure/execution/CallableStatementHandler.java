/*
 * Builds and prepares the JDBC escape-syntax call for a stored procedure, with one ? placeholder
 * per input, and sets its query timeout. Procedure names on DB2, Oracle and PostgreSQL are quoted
 * first. The returned statement has no parameters bound and is not closed here, so binding and
 * closing are left to the caller.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.util.DbProcedureInput;
import com.google.common.collect.ImmutableList;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallableStatementHandler {

  private static final ImmutableList<DatabaseType> CASE_SENSITIVE_DBS = ImmutableList.<DatabaseType>builder().add(
      DatabaseType.DB2,
      DatabaseType.ORACLE,
      DatabaseType.POSTGRESQL
  ).build();
  private static final Logger LOG = LoggerFactory.getLogger(CallableStatementHandler.class);


  public CallableStatement prepareCall(
      Connection conn,
      DatabaseType dbType,
      String fullProcedureName,
      List<DbProcedureInput> parameterList,
      int timeout
  ) throws SQLException {
    String formattedProcedureName = CASE_SENSITIVE_DBS.contains(dbType) ? quoteProcedureName(fullProcedureName) : fullProcedureName;
    // For Oracle, "hr.get_emp" with two inputs gives {call hr."get_emp"(?,?)}, and an empty input
    // list gives an empty pair of brackets.
    String callSql = "{call " + formattedProcedureName + "(" + getCallStatementParametersString(parameterList) + ")}";
    LOG.debug("Call statement: \"{}\". Query timeout: {}", callSql, timeout);
    CallableStatement call = conn.prepareCall(callSql);
    // JDBC reads this timeout in seconds.
    call.setQueryTimeout(timeout);
    return call;
  }

  // Helper to generate the `?,?,?,..` portion of the CallableStatement
  private static String getCallStatementParametersString(List<DbProcedureInput> parameterList) {
    return String.join(",", Collections.nCopies(parameterList.size(), "?"));
  }

  // add quotes if dbtype is case sensitive. Need to properly handle schema prefix if present.
  private static String quoteProcedureName(String fullProcedureName) {
    // Only the part after the last dot is quoted, so "a.b.proc" becomes a.b."proc" and the schema
    // prefix keeps its unquoted form.
    int idx = fullProcedureName.lastIndexOf(".");
    if (idx == -1) {
      return "\"" + fullProcedureName + "\"";
    }
    return fullProcedureName.substring(0, idx + 1) + "\"" + fullProcedureName.substring(idx + 1) + "\"";
  }
}
