// Stand-in for the host platform's aggregated metric: count, total, mean and maximum of recorded values.
package com.torneno.common.monitoring;

public class Metric {
  private final boolean recordZeroes;
  private long count;
  private long total;
  private Long max;

  /** @param recordZeroes whether a value of 0 is counted; when false it is dropped. */
  public Metric(boolean recordZeroes) {
    this.recordZeroes = recordZeroes;
  }

  public synchronized void record(long value) {
    if (value == 0 && !recordZeroes) {
      return;
    }
    count++;
    total += value;
    max = max == null ? value : Math.max(max, value);
  }

  public synchronized void reset() {
    count = 0;
    total = 0;
    max = null;
  }

  public synchronized long getCount() {
    return count;
  }

  public synchronized long getTotal() {
    return total;
  }

  public synchronized double getMean() {
    return count == 0 ? 0 : (double) total / count;
  }

  /** Null until a value is recorded. */
  public synchronized Long getMax() {
    return max;
  }
}
