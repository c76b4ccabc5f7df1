package com.torneno.storedprocedure.conf;

/**
 * Supplies limits and cache settings for stored procedure execution. Units differ by getter: row
 * counts for the row limits, milliseconds for the slow-log threshold, seconds for the timeout and
 * TTL expiry, days for last-updated expiry.
 */
public interface ExecuteStoredProcedureConfiguration {

    /**
    * @return    - the maximum allowed number of rows returned in one result set
    */
    public int getMaxRowsPerResultSet();

    /**
    * @return    - the maximum allowed total number of rows returned
    */
    public int getMaxTotalRows();

    /**
    * @return    - the threshold when a stored procedure is considered slow, in milliseconds
    */
    public int getSlowLogThresholdMs();

    /**
    * @return    - the maximum allowed timeout in seconds
    */
    public int getMaxTimeout();

    /**
    * @return    - the procedure metadata fetch strategy
    */
    public String getProcedureMetadataFetchStrategyType();

    /**
    * @return    - how many days have to pass for the related cache entries to expire. Time interval is counted from the (logical) last update time of the procedure.
    */
    public int getLastUpdatedCacheExpiryInDays();

    /**
    * @return    - time interval in seconds after which the related cache entries expire. Time interval is counted from the access time of the entries.
    */
    public int getTtlCacheExpiryInSeconds();

    /**
    * @return    - get the setting that controls whether a classic admin console database or a non-classic data source should be prioritized when choosing a data source to execute a procedure on.
    */
    public boolean getIsAdminConsoleDsPrioritized();

}
