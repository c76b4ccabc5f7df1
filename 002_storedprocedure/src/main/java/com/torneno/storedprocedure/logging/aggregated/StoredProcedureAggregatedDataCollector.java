/*
 * Aggregates stored procedure call records twice: each record goes into one shared summary
 * aggregate and into a per-pair aggregate keyed by data source and procedure name. Records arrive
 * through onMetricsFinalized, which forwards to recordData. The summary and the detail map are
 * static, so every collector instance writes to the same state. getAndResetDetailsData hands back
 * the current map and starts an empty one for later records.
 */
package com.torneno.storedprocedure.logging.aggregated;

import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.storedprocedure.logging.StoredProcedureLoggingData;
import com.torneno.storedprocedure.logging.StoredProcedureMetricsConsumer;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class StoredProcedureAggregatedDataCollector extends
    AggregatedDataCollector<StoredProcedureLoggingData, StoredProcedureAggregatedLoggingData, StoredProcedureAggregatedDataCollector.DetailDataKey>
    implements StoredProcedureMetricsConsumer {

  /**
   * Both names are "summary"; only the detail map is swapped by getAndResetDetailsData, so this
   * aggregate keeps accumulating across resets.
   */
  private static final StoredProcedureAggregatedLoggingData summaryData = new StoredProcedureAggregatedLoggingData("summary", "summary");
  
  private static ConcurrentHashMap<StoredProcedureAggregatedDataCollector.DetailDataKey, StoredProcedureAggregatedLoggingData> detailedData =
      new ConcurrentHashMap<>();
  
  static {
    // Runs once on class initialization, so the collector is registered with the provider only
    // after something loads this class.
    StoredProcedureAggregatedDataCollector collector = new StoredProcedureAggregatedDataCollector();
    AggregatedDataCollectorProvider
        .setAggregatedDataCollector(AggregatedDataCollectorType.EXECUTE_STORED_PROCEDURE, collector);
  }
  
  @Override
  public void recordData(StoredProcedureLoggingData loggingData) {
    summaryData.recordData(loggingData);
    
    DetailDataKey key = new DetailDataKey(loggingData);
    // Two records for the same data source and procedure build equal keys, so both land in one
    // detail aggregate.
    recordDetailedData(key, loggingData);
  }

  @Override
  public StoredProcedureAggregatedLoggingData getSummaryData() {    
    return summaryData;
  }
  
  public ConcurrentHashMap<StoredProcedureAggregatedDataCollector.DetailDataKey, StoredProcedureAggregatedLoggingData> getDetailsData() {
    return detailedData;
  }
  
  protected ConcurrentHashMap<StoredProcedureAggregatedDataCollector.DetailDataKey, StoredProcedureAggregatedLoggingData> getAndResetDetailsData() {
    // The caller takes the returned map; records arriving after the swap go into the new one.
    ConcurrentHashMap<StoredProcedureAggregatedDataCollector.DetailDataKey, StoredProcedureAggregatedLoggingData> oldDetailedData = detailedData;
    detailedData =
        new ConcurrentHashMap<>();
    return oldDetailedData;
  }

  @Override
  public void onMetricsFinalized(StoredProcedureLoggingData storedProcedureLoggingData) {
    recordData(storedProcedureLoggingData);
  }

  @Override
  protected StoredProcedureAggregatedLoggingData createNewAggregatedData(DetailDataKey key, StoredProcedureLoggingData loggingData){
    // Names come from the key, so each detail aggregate is labelled with the pair it is stored
    // under.
    return new StoredProcedureAggregatedLoggingData(key.dataSourceName, key.procedureName);
  }
  
  static class DetailDataKey {
    
    public final String dataSourceName;
    public final String procedureName;
    
    public DetailDataKey(StoredProcedureLoggingData loggingData){
      this.dataSourceName = loggingData.getDataSourceName();
      this.procedureName = loggingData.getProcedureName();
    }
    
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      
      DetailDataKey that = (DetailDataKey) o;
      
      // Both names must be non-null here because equals is called on them directly, while hashCode
      // through Objects.hash accepts nulls.
      return dataSourceName.equals(that.dataSourceName) && procedureName.equals(that.procedureName);
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(dataSourceName, procedureName);
    }
    
  }
}
