// Stand-in for the host platform's registry of aggregated data collectors, read by its periodic
// writer of summary and details logs.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AggregatedDataCollectorProvider {
  private static final Map<AggregatedDataCollectorType, AggregatedDataCollector<?, ?, ?>> COLLECTORS = new ConcurrentHashMap<>();

  private AggregatedDataCollectorProvider() { }

  public static void setAggregatedDataCollector(AggregatedDataCollectorType type, AggregatedDataCollector<?, ?, ?> collector) {
    COLLECTORS.put(type, collector);
  }

  public static AggregatedDataCollector<?, ?, ?> getAggregatedDataCollector(AggregatedDataCollectorType type) {
    return COLLECTORS.get(type);
  }
}
