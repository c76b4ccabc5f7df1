/*
 * Puts a Guava in-memory cache in front of another metadata fetch strategy, keyed by
 * ProcedureDescriptor. On a miss it asks the delegate and stores the result. Entries expire after
 * the configured number of seconds without access, and total weight is capped. The cache is built
 * lazily on first use through a memoized supplier, so the ticker and the expiry setting are read
 * at that moment rather than in the constructor.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfiguration;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfigurationImpl;
import com.torneno.storedprocedure.exceptions.InvalidParameterException;
import com.torneno.storedprocedure.exceptions.MissingInputsException;
import com.torneno.storedprocedure.util.DbProcedureInputMetadata;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class TimeToLiveCachingFetchStrategy implements ProcedureMetadataFetchStrategy {
  public static final String STRATEGY_ID = "TIME_TO_LIVE_STRATEGY";
  private static final Logger LOG = Logger.getLogger(TimeToLiveCachingFetchStrategy.class);
  /**
   * Each entry weighs its list size plus one, so the cap allows, for example, 10000 procedures of
   * four parameters each.
   */
  private static final int MAX_CACHE_WEIGHT_ALLOWED = 50000;
  private final ProcedureMetadataFetchStrategy delegate;
  private final Supplier<Cache<ProcedureDescriptor, List<DbProcedureInputMetadata>>> cacheSupplier;
  /**
   * Not final so that tests can swap it, but only a swap made before the cache is first built has
   * any effect.
   */
  private Ticker ticker;

  public TimeToLiveCachingFetchStrategy(ProcedureMetadataFetchStrategy delegate) {
    ticker = Ticker.systemTicker();
    this.delegate = delegate;

    ExecuteStoredProcedureConfiguration espConfig = ConfigurationFactory.getConfiguration(ExecuteStoredProcedureConfigurationImpl.class);
    this.cacheSupplier = Suppliers.memoize(() ->
        CacheBuilder.newBuilder()
          .weigher((ProcedureDescriptor key, List<DbProcedureInputMetadata> value) ->
                value.size() + 1) // for each procedure metadata list fetched, size this list contains + 1
          .maximumWeight(MAX_CACHE_WEIGHT_ALLOWED)
          // Evict items that have not been accessed in the past x seconds
          .expireAfterAccess(espConfig.getTtlCacheExpiryInSeconds(), TimeUnit.SECONDS)
          .ticker(ticker)
          .build()
    );
  }

  @Override
  public List<DbProcedureInputMetadata> getProcedureMetadata(
      ProcedureDescriptor procedureDescriptor,
      DatabaseMetaData metaData,
      DatabaseType databaseType,
      Map<String, Value> parameterMapping
  ) throws SQLException, InvalidParameterException, MissingInputsException {
    // The key holds only the descriptor, so a hit returns metadata fetched with whatever parameter
    // mapping the first caller passed.
    List<DbProcedureInputMetadata> cachedData = getCache().getIfPresent(procedureDescriptor);

    if (cachedData != null) {
      LOG.debug("Using cached metadata. procedureName: " + procedureDescriptor.getProcedureName());
      return cachedData;
    }

    LOG.debug("No metadata found in cache, fetching and caching now. procedureName: " + procedureDescriptor.getProcedureName());
    // If the delegate throws, the exception propagates and nothing is cached.
    List<DbProcedureInputMetadata> metadataList = delegate.getProcedureMetadata(procedureDescriptor, metaData, databaseType, parameterMapping);

    // The lookup and the put are separate steps, so concurrent misses can each call the delegate,
    // and the last put wins.
    getCache().put(procedureDescriptor, metadataList);
    return metadataList;
  }

  @Override
  public String getStrategyId() {
    return STRATEGY_ID;
  }

  private Cache<ProcedureDescriptor, List<DbProcedureInputMetadata>> getCache() {
    return cacheSupplier.get();
  }

  @VisibleForTesting
  void setTicker(Ticker ticker) {
    // The cache reads this field when it is first built, so this must be called before the first
    // getProcedureMetadata.
    this.ticker = ticker;
  }
}
