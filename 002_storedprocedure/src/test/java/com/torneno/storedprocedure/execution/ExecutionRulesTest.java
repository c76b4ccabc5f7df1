/*
 * Tests the rules below the function. These cover procedure name validation against database
 * metadata, the conversion of platform values to the JDBC parameter type per database, and the
 * executor's row and timeout limits. They also check how output parameters and result set columns
 * are typed. The tests take beans from the shared context, or build the converter and executor
 * directly with the shared script context.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.converters.AppianTypeToDBTypeConverterImpl;
import com.torneno.storedprocedure.exceptions.InvalidTimeoutException;
import com.torneno.storedprocedure.exceptions.NoProcedureFoundException;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollectorFactory;
import com.torneno.storedprocedure.util.DataSourceId;
import com.torneno.storedprocedure.util.DbProcedureInput;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.torneno.storedprocedure.Plugin.*;
import static org.junit.jupiter.api.Assertions.*;

/** The rules the calls rest on: name validation, conversions, the executor's limits and the output types. */
class ExecutionRulesTest {

  @Test
  void nameValidationIsSkippedOnlyForFullNamesWhereNamesAreUnique() throws Exception {
    StoredProcedureValidator validator = CONTEXT.getBean(StoredProcedureValidator.class);
    try (Connection conn = dataSource(MARIADB).getConnection()) {
      // With a schema given on MariaDB, validation passes even though r_none does not exist.
      validator.validateProcedureName(new ProcedureDescriptor(null, "test", "r_none", new DataSourceId(MARIADB)), conn.getMetaData());
      // Without a schema the same missing name is refused.
      assertThrows(NoProcedureFoundException.class, () ->
          validator.validateProcedureName(new ProcedureDescriptor(null, null, "r_none", new DataSourceId(MARIADB)), conn.getMetaData()));
    }
  }

  @Test
  void postgresInputsAreConvertedToTheParameterType() {
    // For PostgreSQL, the text true and the integer 0 become Java booleans for a BIT parameter.
    assertEquals(true, convert(Type.STRING.valueOf("true"), JDBCType.BIT, DatabaseType.POSTGRESQL));
    assertEquals(false, convert(Type.INTEGER.valueOf(0), JDBCType.BIT, DatabaseType.POSTGRESQL));
    // 70000 is narrowed to a short as a cast does: 70000 minus 65536 gives 4464.
    assertEquals((short) 4464, convert(Type.INTEGER.valueOf(70000), JDBCType.SMALLINT, DatabaseType.POSTGRESQL));
    // Doubles are truncated, not rounded, to an int: 2.7 gives 2.
    assertEquals(2, convert(Type.DOUBLE.valueOf(2.7), JDBCType.INTEGER, DatabaseType.POSTGRESQL));
    assertEquals(7L, convert(Type.INTEGER.valueOf(7), JDBCType.BIGINT, DatabaseType.POSTGRESQL));
    assertEquals(1.5f, convert(Type.DOUBLE.valueOf(1.5), JDBCType.FLOAT, DatabaseType.POSTGRESQL));
    assertEquals(3.0, convert(Type.INTEGER.valueOf(3), JDBCType.DOUBLE, DatabaseType.POSTGRESQL));
    // The decimal equals BigDecimal 0.1 with scale 1, the value as written, not the exact binary
    // value of the double.
    assertEquals(new BigDecimal("0.1"), convert(Type.DOUBLE.valueOf(0.1), JDBCType.DECIMAL, DatabaseType.POSTGRESQL));
    // A VARCHAR parameter gets the integer unchanged.
    assertEquals(5, convert(Type.INTEGER.valueOf(5), JDBCType.VARCHAR, DatabaseType.POSTGRESQL));
  }

  @Test
  void otherInputsPassUnchangedAndNullStaysNull() {
    // MariaDB gets values as they are, with no narrowing, and TRUE as the integer 1.
    assertEquals(70000, convert(Type.INTEGER.valueOf(70000), JDBCType.SMALLINT, DatabaseType.MARIADB));
    assertEquals(1, convert(Value.TRUE, JDBCType.BIT, DatabaseType.MARIADB));
    // A null value stays null whatever the target type.
    assertNull(convert(Type.NULL.nullValue(), JDBCType.BIT, DatabaseType.POSTGRESQL));
  }

  private static Object convert(Value<?> value, JDBCType type, DatabaseType databaseType) {
    return new AppianTypeToDBTypeConverterImpl().convert(SCRIPT_CONTEXT, value, type, databaseType);
  }

  @Test
  void resultSetsPastTheTotalRowsAreSkipped() throws Exception {
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE r_three() BEGIN SELECT 1 AS a; SELECT 2 AS b; SELECT 3 AS c; END");
    try (var total = setting("conf.executeStoredProcedure.limits.maxTotalRows", "2")) {
      // With a total of 2 rows, the first two one-row sets use it up and the third set is left out
      // entirely.
      assertEquals("{} [[{a: 1}], [{b: 2}]]", ok(run(MARIADB, "r_three")));
    }
  }

  @Test
  void refCursorsGetWhatIsLeftOfTheTotalRows() throws Exception {
    sql(POSTGRES, "CREATE OR REPLACE PROCEDURE r_cursors(INOUT c1 refcursor, INOUT c2 refcursor) LANGUAGE plpgsql AS $$ BEGIN "
        + "OPEN c1 FOR SELECT generate_series(1, 3) AS n; OPEN c2 FOR SELECT 4 AS n; END $$");
    try (var total = setting("conf.executeStoredProcedure.limits.maxTotalRows", "2")) {
      // c1 takes both allowed rows of its three, so c2 gets none and is absent from the map.
      assertEquals("{c1: [{n: 1}, {n: 2}]} []", ok(run(POSTGRES, "r_cursors")));
    }
    try (var perResultSet = setting("conf.executeStoredProcedure.limits.maxRowsPerResultSet", "1")) {
      // The per-set limit cuts c1 to one row, which leaves room for c2's single row.
      assertEquals("{c1: [{n: 1}], c2: [{n: 4}]} []", ok(run(POSTGRES, "r_cursors")));
    }
  }

  @Test
  void timeoutDefaultsToThirtySecondsAndMayReachTheMaximum() throws Exception {
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE r_nothing() BEGIN END");
    List<Integer> timeouts = new ArrayList<>();
    // Subclasses the handler to record the timeout each prepared call is given, then prepares the
    // call as usual.
    StoredProcedureExecutorImpl executor = new StoredProcedureExecutorImpl(new OutputHandler(), new CallableStatementHandler() {
      @Override
      public CallableStatement prepareCall(Connection conn, DatabaseType dbType, String name, List<DbProcedureInput> inputs, int timeout)
          throws SQLException {
        timeouts.add(timeout);
        return super.prepareCall(conn, dbType, name, inputs, timeout);
      }
    });
    var collectors = CONTEXT.getBean(StoredProcedureMetricCollectorFactory.class);
    try (Connection conn = dataSource(MARIADB).getConnection()) {
      // The short overload and a timeout of -1 both use the 30 second default; 600, the maximum,
      // is used as given.
      executor.runStoredProcedure(conn, DatabaseType.MARIADB, "r_nothing", collectors.startTracking(MARIADB, "r_nothing"));
      executor.runStoredProcedure(conn, DatabaseType.MARIADB, "r_nothing", List.of(), -1, null, collectors.startTracking(MARIADB, "r_nothing"));
      executor.runStoredProcedure(conn, DatabaseType.MARIADB, "r_nothing", List.of(), 600, null, collectors.startTracking(MARIADB, "r_nothing"));
      // 601 is refused before any call is prepared, so it is not recorded.
      assertThrows(InvalidTimeoutException.class, () ->
          executor.runStoredProcedure(conn, DatabaseType.MARIADB, "r_nothing", List.of(), 601, null, collectors.startTracking(MARIADB, "r_nothing")));
      // An empty procedure name throws IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () ->
          executor.runStoredProcedure(conn, DatabaseType.MARIADB, "", collectors.startTracking(MARIADB, "")));
    }
    // Three calls were recorded: two with the default and one with the maximum.
    assertEquals(List.of(30, 30, 600), timeouts);
  }

  @Test
  void outputsAreTypedByTheirSqlTypeAndSqlNullStaysNull() throws Exception {
    // The table's second row is all NULL. The procedure reads the first row into OUT parameters,
    // leaves n unset, puts 5000000000 in huge, then returns the whole table.
    sql(MARIADB, "CREATE OR REPLACE TABLE r_types (s VARCHAR(5), t TEXT, b BOOLEAN, i INT, big BIGINT, sm SMALLINT, "
            + "d DECIMAL(5,2), f DOUBLE, dt DATE, tm TIME, ts DATETIME)",
        "INSERT INTO r_types VALUES ('abc', 'long', TRUE, 7, 8, 9, 1.25, 2.5, '2024-01-02', '03:04:05', '2024-01-02 03:04:05'), "
            + "(NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)",
        "CREATE OR REPLACE PROCEDURE r_outputs(OUT s VARCHAR(5), OUT b BOOLEAN, OUT i INT, OUT big BIGINT, OUT sm SMALLINT, "
            + "OUT d DECIMAL(5,2), OUT f DOUBLE, OUT dt DATE, OUT tm TIME, OUT ts DATETIME, OUT n INT, OUT huge BIGINT) BEGIN "
            + "SELECT r.s, r.b, r.i, r.big, r.sm, r.d, r.f, r.dt, r.tm, r.ts, 5000000000 INTO s, b, i, big, sm, d, f, dt, tm, ts, huge FROM r_types r LIMIT 1; "
            + "SELECT * FROM r_types; END");

    // OUT values keep their types: huge is the double 5.0E9, n is null and the datetime is in ISO
    // form with T. In the result set the BIGINT column big reads 8.0, and SQL NULLs stay null.
    assertEquals("{s: abc, b: true, i: 7, big: 8, sm: 9, d: 1.25, f: 2.5, dt: 2024-01-02, tm: 03:04:05, ts: 2024-01-02T03:04:05, n: null, huge: 5.0E9} "
            + "[[{s: abc, t: long, b: true, i: 7, big: 8.0, sm: 9, d: 1.25, f: 2.5, dt: 2024-01-02, tm: 03:04:05, ts: 2024-01-02T03:04:05}, "
            + "{s: null, t: null, b: null, i: null, big: null, sm: null, d: null, f: null, dt: null, tm: null, ts: null}]]",
        ok(run(MARIADB, "r_outputs")));
  }
}
