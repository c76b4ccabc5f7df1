// Stand-in for the host platform's base of one monitored operation's record.
package com.torneno.common.monitoring;

public class LoggingData {
  private final Long totalTime;

  public LoggingData(Long totalTime) {
    this.totalTime = totalTime;
  }

  public Long getTotalTime() {
    return totalTime;
  }
}
