/*
 * Drives each job of the plug-in end to end. Each test creates procedures in the MariaDB or
 * PostgreSQL test databases through Plugin.sql, then calls the registered function through
 * Plugin.run or Plugin.call on the shared Spring context. It checks either the result map as
 * rendered by Plugin.ok or the message returned by Plugin.error. Settings are raised as system
 * properties through Plugin.setting for the span of a try block, and the shared context picks them
 * up on the next call. Some tests go below the function to the service, the metric collector
 * factory and the trace logger, all taken from that context.
 */
package com.torneno.storedprocedure;

import com.torneno.common.monitoring.AggregatedData;
import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.storedprocedure.logging.StoredProcedureLogWriter;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollector;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollectorFactory;
import com.torneno.storedprocedure.logging.StoredProcedureTraceCsvLogger;
import com.torneno.storedprocedure.util.DataSourceId;
import com.torneno.storedprocedure.util.DbProcedureInput;
import com.torneno.storedprocedure.util.DbProcedureInputMetadata;
import com.torneno.storedprocedure.util.ProcedureExecutionResult;
import com.torneno.storedprocedure.util.StoredProcedureParameterType;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.sql.Types;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.torneno.storedprocedure.Plugin.*;
import static org.junit.jupiter.api.Assertions.*;

/** One test for each job of the plug-in, through the Spring context and the function. */
class JobsTest {

  @Test
  void job1RunsMariaDbProcedureWithInputsByName() throws Exception {
    // j1_add exists twice, in the default test database and in j1_other with another signature, so
    // the name given decides which one is called.
    sql(MARIADB, "DROP PROCEDURE IF EXISTS j1_add",
        "CREATE PROCEDURE j1_add(IN a INT, IN b INT, OUT total INT) BEGIN SET total = a + b; SELECT a AS first, b AS second; END",
        "CREATE DATABASE IF NOT EXISTS j1_other", "CREATE OR REPLACE PROCEDURE j1_other.j1_add(IN x VARCHAR(5)) SELECT x");

    // Inputs are matched by name, not position: b=3 and a=2 give total 5. The name unknown, which
    // the procedure lacks, is ignored rather than refused. The result renders as the OUT
    // parameters map, then the list of result sets.
    assertEquals("{total: 5} [[{first: 2, second: 3}]]", ok(run(MARIADB, "test.j1_add", "b", 3, "a", 2, "unknown", 9)));
    // Leaving out b yields a failure result naming the missing input, not an exception.
    assertEquals("Values are missing for these inputs of the procedure: b", error(run(MARIADB, "test.j1_add", "a", 2)));
    // Qualifying with j1_other reaches the VARCHAR version, which has no OUT parameters, so the
    // parameters map is empty.
    assertEquals("{} [[{x: q}]]", ok(run(MARIADB, "j1_other.j1_add", "x", "q")));
  }

  @Test
  void job2RunsPostgresProcedureWithConvertedInputsAndRefCursor() throws Exception {
    // The quoted name keeps its mixed case in PostgreSQL. rows is an INOUT refcursor, and its rows
    // come back under the parameter's name rather than among the result sets.
    sql(POSTGRES, "DROP PROCEDURE IF EXISTS \"J2_Flags\"",
        "CREATE PROCEDURE \"J2_Flags\"(only_active boolean, lim smallint, INOUT rows refcursor) LANGUAGE plpgsql AS $$ BEGIN "
            + "OPEN rows FOR SELECT * FROM (VALUES (1, true), (2, false), (3, true)) AS t(id, active) "
            + "WHERE active OR NOT only_active ORDER BY id LIMIT lim; END $$");

    // The integer 0 is converted to boolean false and 2 to the smallint limit, so inactive rows
    // pass too and the limit keeps ids 1 and 2.
    assertEquals("{rows: [{id: 1, active: true}, {id: 2, active: false}]} []", ok(run(POSTGRES, "J2_Flags", "only_active", 0, "lim", 2)));
    // The text true becomes boolean true, and the three-part name catalog.schema.procedure reaches
    // the same procedure; lim 5 leaves only the two active rows.
    assertEquals("{rows: [{id: 1, active: true}, {id: 3, active: true}]} []", ok(run(POSTGRES, "test.public.J2_Flags", "only_active", "true", "lim", 5)));
    // A null only_active makes NOT only_active NULL in SQL, so the filter keeps just the rows
    // where active is true, the same rows as for true.
    assertEquals("{rows: [{id: 1, active: true}, {id: 3, active: true}]} []", ok(run(POSTGRES, "J2_Flags", "only_active", null, "lim", 5)));
  }

  @Test
  void job3RunsOnConnectedSystemDataSource() throws Exception {
    // current_database() shows which database the connected system's data source points at; the
    // expected text starts with test.
    sql(POSTGRES, "CREATE OR REPLACE PROCEDURE j3_db(INOUT name text) LANGUAGE plpgsql AS $$ BEGIN name := current_database() || ' ' || name; END $$");

    // Connected system 1 is passed as a CONNECTED_SYSTEM value in place of a data source name.
    assertEquals("{name: test pg} []", ok(call(Type.CONNECTED_SYSTEM.valueOf(1L), Type.STRING.valueOf("j3_db"), inputs("name", "pg"))));
    // An unknown connected system id gives a failure result with a fixed message.
    assertEquals("The connected system could not be found, or its data source cannot be accessed.",
        error(call(Type.CONNECTED_SYSTEM.valueOf(404L), Type.STRING.valueOf("j3_db"), inputs("name", "pg"))));
  }

  @Test
  void job4ReportsNameAndInputMistakes() throws Exception {
    // j4_twice exists in both the public and j4 schemas, so the unqualified name is ambiguous.
    sql(POSTGRES, "CREATE SCHEMA IF NOT EXISTS j4", "CREATE OR REPLACE PROCEDURE public.j4_twice() LANGUAGE sql AS 'SELECT 1'",
        "CREATE OR REPLACE PROCEDURE j4.j4_twice() LANGUAGE sql AS 'SELECT 1'");
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE j4_one(IN a INT) SELECT a");

    // A fully qualified name that matches nothing is reported with the name as given.
    assertEquals("No procedure named \"test.public.j4_none\" could be found.", error(run(POSTGRES, "test.public.j4_none")));
    assertEquals("More than one procedure matches the name \"j4_twice\". Give its full name, with its schema.",
        error(run(POSTGRES, "j4_twice")));
    // Repeating input a is refused before running, and the message lists each repeated name.
    assertEquals("Each input may be given only once. These input names were repeated: a", error(run(MARIADB, "j4_one", "a", 1, "a", 2)));
    // The fourth argument is the timeout in seconds; 601 is one past the 600 maximum.
    assertEquals("The timeout must not exceed 600 seconds.", error(call(Type.STRING.valueOf(MARIADB), Type.STRING.valueOf("j4_one"),
        inputs("a", 1), Type.INTEGER.valueOf(601))));
  }

  @Test
  void job4ReportsDataSourceMistakes() {
    // An unknown data source name and jdbc/primary both give the same message, with the name
    // quoted.
    assertEquals("The data source \"jdbc/none\" could not be found, or cannot be accessed.", error(run("jdbc/none", "p")));
    assertEquals("The data source \"jdbc/primary\" could not be found, or cannot be accessed.", error(run("jdbc/primary", "p")));
    // A data source argument that is neither text nor a connected system is refused with its own
    // message.
    assertEquals("The data source must be given as a data source name (text) or as a connected system.",
        error(call(Type.INTEGER.valueOf(1), Type.STRING.valueOf("p"))));
  }

  @Test
  void job4ReportsColumnLabelMistakes() throws Exception {
    // Depending on duplicate, the procedure returns either two columns both labeled a, or a second
    // column labeled with the empty string.
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE j4_labels(IN duplicate INT) IF duplicate THEN SELECT 1 AS a, 2 AS a; ELSE SELECT 1 AS a, 2 AS ''; END IF");

    assertEquals("The procedure returned more than one column labeled \"a\". Give each column a unique label.",
        error(run(MARIADB, "j4_labels", "duplicate", 1)));
    // Positions in the message count from 1, so the empty second label is reported at position 2.
    assertEquals("The procedure returned a column without a label at position 2. Give each column a label.",
        error(run(MARIADB, "j4_labels", "duplicate", 0)));
  }

  @Test
  void job5LimitsRowsAndRunsInATransaction() throws Exception {
    // Each call inserts one row into j5_log before its result sets, so the row count afterwards
    // shows which calls were committed.
    sql(MARIADB, "CREATE OR REPLACE TABLE j5_log (id INT)",
        "CREATE OR REPLACE PROCEDURE j5_insert(IN fail INT) BEGIN INSERT INTO j5_log VALUES (1); "
            + "IF fail THEN SELECT 1 AS x, 2 AS x; ELSE SELECT 1 AS x UNION SELECT 2 UNION SELECT 3; SELECT 4 AS y; END IF; END");

    // With at most 2 rows per result set and 3 in total, the first set of 3 rows is cut to x 1 and
    // 2. The second set gets the one row left.
    try (var perResultSet = setting("conf.executeStoredProcedure.limits.maxRowsPerResultSet", "2");
         var total = setting("conf.executeStoredProcedure.limits.maxTotalRows", "3")) {
      assertEquals("{} [[{x: 1}, {x: 2}], [{y: 4}]]", ok(run(MARIADB, "j5_insert", "fail", 0)));
    }
    // fail 1 ends in the duplicate label error after the insert; the count of 1 below shows that
    // insert was rolled back.
    error(run(MARIADB, "j5_insert", "fail", 1));
    assertEquals(1L, query(MARIADB, "SELECT COUNT(*) FROM j5_log"), "committed on success, rolled back on failure");

    // Arguments four and five are the timeout, here 0, and autoCommit TRUE. The call still fails,
    // yet its insert stays, raising the count to 2.
    error(call(Type.STRING.valueOf(MARIADB), Type.STRING.valueOf("j5_insert"), inputs("fail", 1), Type.INTEGER.valueOf(0), Value.TRUE));
    assertEquals(2L, query(MARIADB, "SELECT COUNT(*) FROM j5_log"), "autoCommit true commits each statement");
  }

  @Test
  void job6FetchesMetadataAgainOnceTheProcedureIsAltered() throws Exception {
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE j6_proc(IN a INT) SELECT a");
    assertEquals("{} [[{a: 1}]]", ok(run(MARIADB, "test.j6_proc", "a", 1)));
    // Waiting over a second lets the redefinition carry a different last-altered time from the
    // first one.
    Thread.sleep(1100);
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE j6_proc(IN a INT, IN b INT) SELECT a, b");

    // The new parameter b is accepted, so the metadata was fetched again rather than reused from
    // the first call.
    assertEquals("{} [[{a: 1, b: 2}]]", ok(run(MARIADB, "test.j6_proc", "a", 1, "b", 2)));
    // An unknown strategy type fails the call with a message naming it.
    try (var strategy = setting("conf.executeStoredProcedure.metadata.fetchStrategyType", "OTHER")) {
      assertEquals("Unsupported strategy type: OTHER", error(run(MARIADB, "test.j6_proc", "a", 1, "b", 2)));
    }
  }

  @Test
  void job7MeasuresEveryCall() throws Exception {
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE j7_rows() SELECT 1 AS one UNION SELECT 2");
    // The collector and its summary are shared across calls, so the test reads counts before its
    // own calls and compares differences, not absolute values.
    AggregatedDataCollector<?, ?, ?> collector =
        AggregatedDataCollectorProvider.getAggregatedDataCollector(AggregatedDataCollectorType.EXECUTE_STORED_PROCEDURE);
    AggregatedData<?> summary = collector.getSummaryData();
    long smartServiceCalls = (long) summary.getValueForColumn("TOTAL_SMART_SERVICE_CALL_COUNT");
    double rowCounts = prometheusCount("execute_stored_procedure_row_count");

    // Captured attaches to the trace CSV logger, and its first line is the layout's header.
    try (Captured trace = new Captured(StoredProcedureTraceCsvLogger.LOGGER_NAME, new StoredProcedureLogWriter.Layout())) {
      ok(run(MARIADB, "j7_rows"));
      error(run("jdbc/j7_none", "j7_rows"));
      assertTrue(trace.lines.get(0).startsWith("Timestamp,Datasource Name,Procedure Name,"));
      // The successful call's line holds numeric timing fields and null error fields, then the row
      // count 2, matching the two rows of j7_rows.
      assertTrue(trace.lines.get(1).matches("\\d+,jdbc/mariadb,j7_rows,\\d+,\\d+,\\d+,\\d+,\\d+,\\d+,\\d+,\"null\",null,null,null,\"null\",2,\"\\[]\""),
          trace.lines.get(1));
      // For the failed lookup all but one timing field are null, and the error field holds the
      // data source message.
      assertTrue(trace.lines.get(2).matches("\\d+,jdbc/j7_none,j7_rows,null,null,null,null,null,null,\\d+,\"The data source .*\",null,null,null,\"null\",null,\"null\""),
          trace.lines.get(2));
    }
    // Only the successful call adds a row count observation, so the histogram count rises by
    // exactly 1.
    assertEquals(rowCounts + 1, prometheusCount("execute_stored_procedure_row_count"));
    // The details entry for the failed data source counts one failure and one function call, but
    // no data source lookup.
    AggregatedData<?> failed = collector.getDetailsData().values().stream()
        .filter(d -> d.getValueForColumn("DATA_SOURCE").equals("jdbc/j7_none")).findFirst().orElseThrow();
    assertEquals(List.of(1L, 1L, 0L), List.of(failed.getValueForColumn("TOTAL_FAILURE_COUNT"),
        failed.getValueForColumn("TOTAL_QUERY_FUNCTION_CALL_COUNT"), failed.getValueForColumn("TOTAL_DS_LOOKUP_COUNT")));

    // Tracking started with caller type SMART_SERVICE and then broadcast adds one to the smart
    // service count of the summary read earlier.
    StoredProcedureMetricCollector tracked = CONTEXT.getBean(StoredProcedureMetricCollectorFactory.class)
        .startTracking(MARIADB, "j7_rows", 1L, 2L, "task", false, CallerType.SMART_SERVICE);
    tracked.broadcastMetrics();
    assertEquals(smartServiceCalls + 1, summary.getValueForColumn("TOTAL_SMART_SERVICE_CALL_COUNT"));
  }

  /**
   * Sums the _count samples of every metric family whose name ends with the given histogram name,
   * over all label sets, giving the total number of observations.
   */
  private static double prometheusCount(String histogram) {
    return Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples()).stream()
        .filter(family -> family.name.endsWith(histogram)).flatMap(family -> family.samples.stream())
        .filter(sample -> sample.name.endsWith("_count")).mapToDouble(sample -> sample.value).sum();
  }

  @Test
  void job8RunsPreparedInputsWithoutValidation() throws Exception {
    // c is declared OUT but never set by the body.
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE j8_echo(IN a VARCHAR(10), OUT b VARCHAR(20), OUT c INT) SET b = CONCAT(a, '!')");
    // Inputs already carry their metadata and converted values, and OUT parameters get null
    // values.
    List<DbProcedureInput> inputs = List.of(
        new DbProcedureInput(new DbProcedureInputMetadata("a", StoredProcedureParameterType.INPUT, Types.VARCHAR), "hi"),
        new DbProcedureInput(new DbProcedureInputMetadata("b", StoredProcedureParameterType.OUTPUT, Types.VARCHAR), null),
        new DbProcedureInput(new DbProcedureInputMetadata("c", StoredProcedureParameterType.OUTPUT, -10), null));

    // Calls the service directly, past the function and its validation, with a fresh tracker from
    // the factory.
    ProcedureExecutionResult result = CONTEXT.getBean(StoredProcedureService.class).runStoredProcedureWithoutValidation("j8_echo",
        new DataSourceId(MARIADB), inputs, null, null, SCRIPT_CONTEXT,
        CONTEXT.getBean(StoredProcedureMetricCollectorFactory.class).startTracking(MARIADB, "j8_echo"));

    // The expected outputs hold b only; c, whose metadata carries type -10, does not appear.
    assertEquals("{b: hi!}", result.getOutputParameters().toString());
  }

  @Test
  void job9OffersTheFunctionOnlyWhileToggledOn() throws Exception {
    // The shared context has the function enabled.
    assertTrue(CONTEXT.getBean(ExecuteStoredProcedureServiceConfiguration.class).isExecuteStoredProcedureEnabled());
    // The toggle is set before start() so the new context reads it while being built. Resources
    // close in reverse order, so the context ends before the setting is cleared.
    try (var toggle = setting(ExecuteStoredProcedureServiceConfiguration.EXECUTE_STORED_PROCEDURE_ENABLED, "false");
         AnnotationConfigApplicationContext context = start()) {
      // With the toggle off, no FunctionSupplier in the new context offers the function id.
      assertNull(function(context));
      assertFalse(context.getBean(ExecuteStoredProcedureServiceConfiguration.class).isExecuteStoredProcedureEnabled());
    }
  }

  @Test
  void job10LooksUpLegacyDataSourcesInTheConfiguredOrder() throws Exception {
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE j10_where() SELECT 'mariadb' AS db");
    sql(POSTGRES, "CREATE OR REPLACE PROCEDURE j10_where(INOUT db text) LANGUAGE sql AS $$ SELECT 'postgres' $$");

    // By default jdbc/shared resolves to the MariaDB database. The extra input db is ignored,
    // since that procedure has no parameters.
    assertEquals("{} [[{db: mariadb}]]", ok(run("jdbc/shared", "j10_where", "db", "?")));
    // With admin console prioritization off, a freshly started context resolves the same name to
    // the PostgreSQL database.
    try (var jndiFirst = setting("conf.executeStoredProcedure.legacyCompositeDataSourceProvider.adminConsoleDataSourcePrioritizationEnabled", "false");
         AnnotationConfigApplicationContext context = start()) {
      assertEquals("{db: postgres} []", ok(call(context, Type.STRING.valueOf("jdbc/shared"), Type.STRING.valueOf("j10_where"), inputs("db", "?"))));
    }
  }

  @Test
  void job11ComparesResultSets() throws Exception {
    // 0.5e0 makes ratio a double column.
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE j11_rows() SELECT 1 AS id, 0.5e0 AS ratio");
    ProcedureExecutionResult result = CONTEXT.getBean(StoredProcedureService.class).runStoredProcedureWithValidation("j11_rows",
        new DataSourceId(MARIADB), List.of(), null, null, SCRIPT_CONTEXT,
        CONTEXT.getBean(StoredProcedureMetricCollectorFactory.class).startTracking(MARIADB, "j11_rows"));

    // Column names compare without regard to case. 0.5000005 counts as equal to 0.5 while 0.50001
    // does not, so the tolerance lies between those two differences.
    assertTrue(result.areProcedureExecutionResultSetsEqual(List.of(List.of(row("ID", 1, "RATIO", 0.5000005)))));
    assertFalse(result.areProcedureExecutionResultSetsEqual(List.of(List.of(row("id", 1, "ratio", 0.50001)))));
    assertFalse(result.areProcedureExecutionResultSetsEqual(List.of(List.of(row("id", 2, "ratio", 0.5)))));
    // An extra row, an empty list of result sets, a different column name and a text value in
    // place of a double each make the sets unequal.
    assertFalse(result.areProcedureExecutionResultSetsEqual(List.of(List.of(row("id", 1, "ratio", 0.5), row("id", 1, "ratio", 0.5)))));
    assertFalse(result.areProcedureExecutionResultSetsEqual(List.of()));
    assertFalse(result.areProcedureExecutionResultSetsEqual(List.of(List.of(row("id", 1, "other", 0.5)))));
    assertFalse(result.areProcedureExecutionResultSetsEqual(List.of(List.of(
        new ImmutableDictionary(new String[] {"id", "ratio"}, new Value[] {Type.INTEGER.valueOf(1), Type.STRING.valueOf("0.5")})))));
  }

  /**
   * Builds a two-column row holding an integer and a double value.
   */
  private static ImmutableDictionary row(String key1, int value1, String key2, double value2) {
    return new ImmutableDictionary(new String[] {key1, key2}, new Value[] {Type.INTEGER.valueOf(value1), Type.DOUBLE.valueOf(value2)});
  }
}
