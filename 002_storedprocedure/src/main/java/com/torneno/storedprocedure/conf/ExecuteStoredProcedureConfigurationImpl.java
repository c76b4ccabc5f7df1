/*
 * Supplies the stored-procedure execution settings: row limits, maximum timeout, slow-call
 * threshold, metadata fetch strategy, cache expiry times and data-source prioritization. Each
 * getter reads one key through the inherited getInt, getString or getBoolean and passes the
 * matching default constant as the fallback, so callers never supply defaults themselves.
 */
package com.torneno.storedprocedure.conf;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.core.expr.portable.string.Strings;

public class ExecuteStoredProcedureConfigurationImpl extends AbstractConfiguration implements ExecuteStoredProcedureConfiguration {
  public static final int DEFAULT_LAST_UPDATED_CACHE_EXPIRY_IN_DAYS = 30;
  /**
   * 5 * 60 gives 300 seconds, which is five minutes; getTtlCacheExpiryInSeconds falls back to it.
   */
  public static final int DEFAULT_TTL_CACHE_EXPIRY_IN_SECONDS = 5 * 60;
  public static final int DEFAULT_MAX_ROWS_PER_RESULT_SET = 1000;
  public static final int DEFAULT_MAX_TOTAL_ROWS = 10000;
  public static final int DEFAULT_SLOW_PROCEDURE_THRESHOLD = 15000;
  /**
   * Prioritization stays on unless the key below is set to false.
   */
  public static final boolean DEFAULT_IS_ACDS_PRIORITIZATION_ENABLED = true;
  private static final int DEFAULT_QUERY_TIMEOUT_SEC_MAX = 600;
  /**
   * Same text as LastUpdatedCachingFetchStrategy.STRATEGY_ID, so the default selects that caching
   * strategy.
   */
  private static final String DEFAULT_STRATEGY_TYPE = "LAST_UPDATED_STRATEGY";
  private static final String CONF_PREFIX = "conf.executeStoredProcedure";
  private static final String MAX_TIMEOUT_KEY = "limits.maxTimeout";
  private static final String MAX_ROWS_PER_RESULT_SET_KEY = "limits.maxRowsPerResultSet";
  private static final String MAX_TOTAL_ROWS_KEY = "limits.maxTotalRows";
  private static final String STRATEGY_TYPE_KEY = "metadata.fetchStrategyType";
  /**
   * LastUpdatedCachingFetchStrategy hands this value to its cache as an expire-after-access time
   * in days.
   */
  private static final String LAST_UPDATED_CACHE_EXPIRY_IN_DAYS_KEY = "cache.lastUpdatedStrategy.cacheExpiryInDays";
  private static final String TTL_CACHE_EXPIRY_IN_SECONDS_KEY = "cache.ttlStrategy.cacheExpiryInSeconds";
  private static final String SLOW_PROCEDURE_THRESHOLD_MS_KEY = "SLOW_PROCEDURE_THRESHOLD_MS";
  private static final String IS_ACDS_PRIORITIZATION_ENABLED_KEY = "legacyCompositeDataSourceProvider.adminConsoleDataSourcePrioritizationEnabled";

  public ExecuteStoredProcedureConfigurationImpl() {
    super(CONF_PREFIX, true);
  }

  @Override
  public int getMaxRowsPerResultSet() {
    return getInt(MAX_ROWS_PER_RESULT_SET_KEY, DEFAULT_MAX_ROWS_PER_RESULT_SET);
  }

  @Override
  public int getMaxTotalRows() {
    return getInt(MAX_TOTAL_ROWS_KEY, DEFAULT_MAX_TOTAL_ROWS);
  }

  @Override
  public int getSlowLogThresholdMs() {
    return getInt(SLOW_PROCEDURE_THRESHOLD_MS_KEY, DEFAULT_SLOW_PROCEDURE_THRESHOLD);
  }

  @Override
  public int getMaxTimeout() {
    return getInt(MAX_TIMEOUT_KEY, DEFAULT_QUERY_TIMEOUT_SEC_MAX);
  }

  @Override
  public String getProcedureMetadataFetchStrategyType() {
    // A key that is set but blank can still come back empty even though a default is passed, so
    // the check below falls back to the default for both null and empty, and the result is never
    // blank.
    String strategyType = getString(STRATEGY_TYPE_KEY, DEFAULT_STRATEGY_TYPE);
    if (Strings.isNullOrEmpty(strategyType)) {
      strategyType = DEFAULT_STRATEGY_TYPE;
    }
    return strategyType;
  }

  @Override
  public int getLastUpdatedCacheExpiryInDays() {
    return getInt(LAST_UPDATED_CACHE_EXPIRY_IN_DAYS_KEY, DEFAULT_LAST_UPDATED_CACHE_EXPIRY_IN_DAYS);
  }

  @Override
  public int getTtlCacheExpiryInSeconds() {
    return getInt(TTL_CACHE_EXPIRY_IN_SECONDS_KEY, DEFAULT_TTL_CACHE_EXPIRY_IN_SECONDS);
  }

  @Override
  public boolean getIsAdminConsoleDsPrioritized() {
    return getBoolean(IS_ACDS_PRIORITIZATION_ENABLED_KEY, DEFAULT_IS_ACDS_PRIORITIZATION_ENABLED);
  }
}
