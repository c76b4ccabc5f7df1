// Stand-in for the host platform's collector of aggregated data: a summary aggregate and one detail
// aggregate per key.
package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentMap;

public abstract class AggregatedDataCollector<L, A extends AggregatedData<L>, K> {

  public abstract void recordData(L loggingData);

  public abstract A getSummaryData();

  public abstract ConcurrentMap<K, A> getDetailsData();

  protected abstract A createNewAggregatedData(K key, L loggingData);

  /** Records into the key's detail aggregate, created on the key's first use. */
  protected void recordDetailedData(K key, L loggingData) {
    getDetailsData().computeIfAbsent(key, k -> createNewAggregatedData(k, loggingData)).recordData(loggingData);
  }
}
