package com.torneno.storedprocedure.execution;

import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfiguration;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfigurationImpl;
import com.torneno.storedprocedure.exceptions.InvalidParameterException;
import com.torneno.storedprocedure.exceptions.MissingInputsException;
import com.torneno.storedprocedure.util.DbProcedureInputMetadata;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.base.Suppliers;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This strategy wraps a {@link ProcedureMetadataFetchStrategy} and caches the result for each
 * procedure. A timestamp guards against stale cache values: the last-altered time of the procedure
 * is looked up on each call, and the cached metadata is re-fetched when the procedure was altered
 * after it was cached. If no last-altered time is found, the cache is bypassed.
 */
public class LastUpdatedCachingFetchStrategy implements ProcedureMetadataFetchStrategy {
  public static final String STRATEGY_ID = "LAST_UPDATED_STRATEGY";

  /**
   * Procedures on any other database are never cached and always go to the delegate.
   */
  static final Set<DatabaseType> CACHE_ELIGIBLE_DBS = EnumSet.of(DatabaseType.MARIADB, DatabaseType.ORACLE);

  private static final Logger LOG = LoggerFactory.getLogger(LastUpdatedCachingFetchStrategy.class);

  /**
   * Each entry weighs the number of its metadata fields plus 1. We limit overall weight to 50k which
   * means the total cache size will be 50k entries or fewer. Calls that would force the cache over
   * this limit will evict old entries, which will still call out to the database as expected.
   */
  static final int MAX_CACHE_WEIGHT_ALLOWED = 50_000;

  private final ProcedureMetadataFetchStrategy delegate;
  private final ProcedureLastAlteredProvider lastAlteredProvider;

  /**
   * The cache is built lazily on first use, so that it picks up the ticker in effect at that time.
   */
  private final Supplier<Cache<ProcedureDescriptor, StoredProcedureCachedData>> cacheSupplier;

  /**
   * Custom ticker to allow us test eviction via time-based strategy for coverage purposes.
   */
  private Ticker ticker = Ticker.systemTicker();

  public LastUpdatedCachingFetchStrategy(
      ProcedureMetadataFetchStrategy delegate,
      ProcedureLastAlteredProvider lastAlteredProvider
  ) {
    this.delegate = delegate;
    this.lastAlteredProvider = lastAlteredProvider;
    ExecuteStoredProcedureConfiguration espConfig =
        ConfigurationFactory.getConfiguration(ExecuteStoredProcedureConfigurationImpl.class);
    // Memoized: built once on the first getCache call. The ticker and the expiry days are read at
    // that moment, so later changes to either have no effect.
    cacheSupplier = Suppliers.memoize(() -> CacheBuilder.newBuilder()
        .weigher((ProcedureDescriptor key, StoredProcedureCachedData value) ->  value.getMetadata().size() + 1)
        .maximumWeight(MAX_CACHE_WEIGHT_ALLOWED)
        .expireAfterAccess(espConfig.getLastUpdatedCacheExpiryInDays(), TimeUnit.DAYS)
        .ticker(ticker)
        .build());
  }

  @Override
  public List<DbProcedureInputMetadata> getProcedureMetadata(
      ProcedureDescriptor procedureDescriptor,
      DatabaseMetaData metaData,
      DatabaseType databaseType,
      Map<String, Value> parameterMapping
  ) throws InvalidParameterException, SQLException, MissingInputsException {
    if (!shouldUseCache(databaseType)) {
      LOG.debug("Bypassing cache. databaseType: {}", databaseType);
      return delegate.getProcedureMetadata(procedureDescriptor, metaData, databaseType, parameterMapping);
    }

    Connection conn = metaData.getConnection();
    // This lookup hits the database on every call, including cache hits; only the metadata fetch
    // is saved.
    Optional<Timestamp> actualLastAlteredOptional = lastAlteredProvider.getLastAlteredTimestamp(conn, procedureDescriptor, databaseType);
    if (actualLastAlteredOptional.isPresent()) {
      Timestamp actualLastAltered = actualLastAlteredOptional.get();
      List<DbProcedureInputMetadata> metadataList;
      StoredProcedureCachedData cachedData = getCache().getIfPresent(procedureDescriptor);

      if (cachedData != null) {
        // If the cached timestamp is "before" current, re-fetch the metadata and cache the newest version.
        // Otherwise use the cached version.
        Timestamp cachedLastAltered = cachedData.getTimestamp();
        // A strict comparison: an equal timestamp, or a cached one later than the database
        // reports, keeps the cached metadata.
        if (cachedLastAltered.before(actualLastAltered)) {
          LOG.debug(
              "Updating cached metadata. procedureName: {}; cachedLastAltered: {}, actualLastAltered: {}",
              procedureDescriptor.getProcedureName(), cachedLastAltered, actualLastAltered);
          metadataList = delegate.getProcedureMetadata(procedureDescriptor, metaData, databaseType, parameterMapping);
          getCache().put(procedureDescriptor, new StoredProcedureCachedData(metadataList, actualLastAltered));
        } else {
          LOG.debug(
              "Using cached metadata. procedureName: {}; cachedLastAltered: {}, actualLastAltered {}",
              procedureDescriptor.getProcedureName(), cachedLastAltered, actualLastAltered);
          metadataList = cachedData.getMetadata();
        }
      } else {
        LOG.debug("No metadata found in cache, fetching and caching now. procedureName: {}, actualLastAltered {}",
            procedureDescriptor.getProcedureName(), actualLastAltered);
        metadataList = delegate.getProcedureMetadata(procedureDescriptor, metaData, databaseType, parameterMapping);
        // Stores the timestamp read before the fetch. If the procedure changes in between, the
        // next call sees a newer time and fetches again.
        getCache().put(procedureDescriptor, new StoredProcedureCachedData(metadataList, actualLastAltered));
      }
      return metadataList;
    }

    LOG.debug("lastAltered timestamp not found; bypassing cache. procedureName: {}", procedureDescriptor.getProcedureName());
    // With no timestamp nothing is cached, and any existing entry is left as it was.
    return delegate.getProcedureMetadata(procedureDescriptor, metaData, databaseType, parameterMapping);
  }

  @Override
  public String getStrategyId() {
    return STRATEGY_ID;
  }

  private boolean shouldUseCache(DatabaseType databaseType) {
    return CACHE_ELIGIBLE_DBS.contains(databaseType);
  }

  Cache<ProcedureDescriptor, StoredProcedureCachedData> getCache() {
    return cacheSupplier.get();
  }

  /**
   * Has effect only when called before the first getCache, because the memoized cache has already
   * captured the ticker after that.
   */
  void setTicker(Ticker ticker) {
    this.ticker = ticker;
  }

  /**
   * Holds the list reference the delegate returned; every cache hit returns that same list.
   */
  static class StoredProcedureCachedData {
    private final List<DbProcedureInputMetadata> metadata;
    private final Timestamp timestamp;

    public StoredProcedureCachedData(List<DbProcedureInputMetadata> metadata, Timestamp timestamp) {
      this.metadata = metadata;
      this.timestamp = timestamp;
    }

    public List<DbProcedureInputMetadata> getMetadata() {
      return metadata;
    }

    public Timestamp getTimestamp() {
      return timestamp;
    }
  }
}
