// Stand-in for the host platform's kinds of aggregated data collectors.
package com.torneno.common.monitoring;

public enum AggregatedDataCollectorType {
  EXECUTE_STORED_PROCEDURE
}
