/*
 * Tests the three metadata fetch strategies and the supplier that picks among them. Counting wraps
 * the plain querying strategy to count real fetches. Because both caching strategies delegate to
 * it, their tests can tell a cache hit from a fetch. The time-to-live test drives its cache from a
 * settable Guava Ticker instead of the clock.
 */
package com.torneno.storedprocedure.execution;

import com.google.common.base.Ticker;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.exceptions.InvalidParameterException;
import com.torneno.storedprocedure.util.DataSourceId;
import com.torneno.storedprocedure.util.DbProcedureInputMetadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import static com.torneno.storedprocedure.Plugin.*;
import static org.junit.jupiter.api.Assertions.*;

/** The three ways of fetching parameter metadata, and the supplier that picks one. */
class FetchStrategiesTest {

  /** The querying strategy, counting how often it is asked. */
  static class Counting extends QueryingProcedureMetadataFetchStrategy {
    /**
     * Number of calls that reached the querying strategy.
     */
    int fetches;

    @Override
    public List<DbProcedureInputMetadata> getProcedureMetadata(ProcedureDescriptor descriptor, DatabaseMetaData metaData,
        DatabaseType databaseType, Map<String, Value> inputs) throws SQLException, InvalidParameterException {
      fetches++;
      return super.getProcedureMetadata(descriptor, metaData, databaseType, inputs);
    }
  }

  /**
   * A descriptor on the MariaDB data source with no catalog.
   */
  private static ProcedureDescriptor descriptor(String schema, String name) {
    return new ProcedureDescriptor(null, schema, name, new DataSourceId(MARIADB));
  }

  @Test
  void lastUpdatedCachesMariaDbProceduresThatHaveATimestamp() throws Exception {
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE f_cached(IN a INT) SELECT a");
    Counting querying = new Counting();
    LastUpdatedCachingFetchStrategy strategy = new LastUpdatedCachingFetchStrategy(querying, new ProcedureLastAlteredProvider());
    try (Connection conn = dataSource(MARIADB).getConnection()) {
      DatabaseMetaData metaData = conn.getMetaData();
      // The second call returns the very same list and the count stays 1, so it came from the
      // cache.
      var first = strategy.getProcedureMetadata(descriptor("test", "f_cached"), metaData, DatabaseType.MARIADB, Map.of());
      assertSame(first, strategy.getProcedureMetadata(descriptor("test", "f_cached"), metaData, DatabaseType.MARIADB, Map.of()));
      assertEquals(1, querying.fetches);

      // The PostgreSQL type and a procedure with no last-altered time each fetch every time: 1
      // plus 1 plus 2 gives 4.
      strategy.getProcedureMetadata(descriptor("test", "f_cached"), metaData, DatabaseType.POSTGRESQL, Map.of());
      strategy.getProcedureMetadata(descriptor("test", "f_none"), metaData, DatabaseType.MARIADB, Map.of());
      strategy.getProcedureMetadata(descriptor("test", "f_none"), metaData, DatabaseType.MARIADB, Map.of());
      assertEquals(4, querying.fetches);
    }
  }

  @Test
  void lastAlteredIsFoundOnlyForOneProcedure() throws Exception {
    // f_twice exists in both f_other and test, so only a schema pins down one of them.
    sql(MARIADB, "CREATE DATABASE IF NOT EXISTS f_other", "CREATE OR REPLACE PROCEDURE f_other.f_twice() BEGIN END",
        "CREATE OR REPLACE PROCEDURE test.f_twice() BEGIN END");
    ProcedureLastAlteredProvider provider = new ProcedureLastAlteredProvider();
    try (Connection conn = dataSource(MARIADB).getConnection()) {
      assertTrue(provider.getLastAlteredTimestamp(conn, descriptor("test", "f_twice"), DatabaseType.MARIADB).isPresent());
      // Without a schema, the two matches give no timestamp rather than one of them.
      assertTrue(provider.getLastAlteredTimestamp(conn, descriptor(null, "f_twice"), DatabaseType.MARIADB).isEmpty());
      // A database type it does not handle throws IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> provider.getLastAlteredTimestamp(conn, descriptor(null, "f_twice"), DatabaseType.DB2));
    }
  }

  @Test
  void timeToLiveCachesUntilUnusedForTheExpiry() throws Exception {
    sql(MARIADB, "CREATE OR REPLACE PROCEDURE f_ttl(IN a INT) SELECT a");
    Counting querying = new Counting();
    TimeToLiveCachingFetchStrategy strategy = new TimeToLiveCachingFetchStrategy(querying);
    AtomicLong nanos = new AtomicLong();
    // The ticker returns the AtomicLong, so the test moves time forward by adding nanoseconds.
    strategy.setTicker(new Ticker() {
      @Override
      public long read() {
        return nanos.get();
      }
    });
    try (Connection conn = dataSource(MARIADB).getConnection()) {
      // This strategy caches even for the PostgreSQL type, which the last-updated strategy fetches
      // every time.
      strategy.getProcedureMetadata(descriptor("test", "f_ttl"), conn.getMetaData(), DatabaseType.POSTGRESQL, Map.of());
      nanos.addAndGet(TimeUnit.SECONDS.toNanos(299));
      // At 299 seconds, just under the 300 second default expiry, the cached entry is still used.
      strategy.getProcedureMetadata(descriptor("test", "f_ttl"), conn.getMetaData(), DatabaseType.POSTGRESQL, Map.of());
      assertEquals(1, querying.fetches);
      // 300 seconds more, 599 after the fetch and 300 after the last read, the entry has expired.
      // The next call fetches again and returns the one parameter a.
      nanos.addAndGet(TimeUnit.SECONDS.toNanos(300));
      assertEquals(1, strategy.getProcedureMetadata(descriptor("test", "f_ttl"), conn.getMetaData(), DatabaseType.POSTGRESQL, Map.of()).size());
      assertEquals(2, querying.fetches);
    }
  }

  @Test
  void supplierPicksTheConfiguredStrategy() throws Exception {
    ProcedureMetadataFetchStrategySupplier supplier = CONTEXT.getBean(ProcedureMetadataFetchStrategySupplier.class);
    // With no setting, the supplier gives the last-updated strategy bean itself.
    assertSame(CONTEXT.getBean(LastUpdatedCachingFetchStrategy.class), supplier.get());
    // The setting is read on each get(), so the shared supplier switches to the time-to-live bean
    // while it is set.
    try (var strategy = setting("conf.executeStoredProcedure.metadata.fetchStrategyType", TimeToLiveCachingFetchStrategy.STRATEGY_ID)) {
      assertSame(CONTEXT.getBean(TimeToLiveCachingFetchStrategy.class), supplier.get());
    }
    try (var strategy = setting("conf.executeStoredProcedure.metadata.fetchStrategyType", QueryingProcedureMetadataFetchStrategy.STRATEGY_ID)) {
      assertSame(CONTEXT.getBean(QueryingProcedureMetadataFetchStrategy.class), supplier.get());
    }
  }
}
