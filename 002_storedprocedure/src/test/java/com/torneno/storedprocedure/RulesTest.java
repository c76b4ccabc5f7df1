/*
 * Checks which argument counts and nulls the function accepts, the configuration's defaults and
 * their overrides through system properties, and the refusal of a connected system that has no
 * data source.
 */
package com.torneno.storedprocedure;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfigurationImpl;
import com.torneno.storedprocedure.exceptions.CsDataSourceAccessException;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.torneno.storedprocedure.Plugin.*;
import static org.junit.jupiter.api.Assertions.*;

/** The function's arguments, the settings, and the data source accessor. */
class RulesTest {

  @Test
  void functionTakesTwoToFiveArguments() throws Exception {
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE r_one() SELECT 1 AS one");
    Value<?> ds = Type.STRING.valueOf(MARIADB);
    Value<?> name = Type.STRING.valueOf("r_one");

    // Only the data source and the procedure name are required.
    assertEquals("{} [[{one: 1}]]", ok(call(ds, name)));
    // A timeout given as the text 5 and a null autoCommit are accepted.
    assertEquals("{} [[{one: 1}]]", ok(call(ds, name, inputs(), Type.STRING.valueOf("5"), Type.NULL.nullValue())));
    // Null inputs and a null timeout are accepted as well.
    assertEquals("{} [[{one: 1}]]", ok(call(ds, name, Type.NULL.nullValue(), Type.NULL.nullValue(), Value.FALSE)));
    // Fewer than two or more than five arguments throw, rather than returning a failure map.
    assertThrows(IllegalArgumentException.class, () -> call(ds));
    assertThrows(IllegalArgumentException.class, () -> call(ds, name, inputs(), Type.NULL.nullValue(), Value.TRUE, Value.TRUE));
  }

  @Test
  void settingsHaveDefaultsAndOverrides() throws Exception {
    ExecuteStoredProcedureConfigurationImpl configuration = new ExecuteStoredProcedureConfigurationImpl();
    // Defaults in order: 1000 rows per result set, 10000 total rows, a 15000 ms slow-log
    // threshold, a 600 s maximum timeout, then cache expiries of 30 days and 300 s.
    assertEquals(List.of(1000, 10000, 15000, 600, 30, 300), List.of(configuration.getMaxRowsPerResultSet(), configuration.getMaxTotalRows(),
        configuration.getSlowLogThresholdMs(), configuration.getMaxTimeout(), configuration.getLastUpdatedCacheExpiryInDays(),
        configuration.getTtlCacheExpiryInSeconds()));
    assertEquals("LAST_UPDATED_STRATEGY", configuration.getProcedureMetadataFetchStrategyType());
    assertTrue(configuration.getIsAdminConsoleDsPrioritized());
    try (var timeout = setting("conf.executeStoredProcedure.limits.maxTimeout", "5");
         var strategy = setting("conf.executeStoredProcedure.metadata.fetchStrategyType", "")) {
      assertEquals(5, configuration.getMaxTimeout());
      assertEquals("LAST_UPDATED_STRATEGY", configuration.getProcedureMetadataFetchStrategyType());
    }
  }

  @Test
  void connectedSystemWithoutDataSourceIsRefused() throws Exception {
    // Registers connected system 2 through a host setting holding only a uuid, so it has no data
    // source to give.
    try (var system = setting("connectedSystem.2.uuid", "cs-without-data-source")) {
      assertThrows(CsDataSourceAccessException.class, () -> CONTEXT.getBean(DataSourceAccessor.class).getConnectedSystemDataSource(2));
    }
  }
}
