// Stand-in for the host platform's CSV log layout: a header of the column names, then per event its
// time and the message.
package com.torneno.common.logging;

import java.util.List;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class CsvHeaderLayout extends Layout {
  private final List<String> columnNames;

  public CsvHeaderLayout(List<String> columnNames, TimestampFormat timestampFormat) {
    this.columnNames = columnNames;
  }

  @Override
  public String getHeader() {
    return String.join(",", columnNames) + LINE_SEP;
  }

  /** The event's time in milliseconds, a comma, then the message. */
  @Override
  public String format(LoggingEvent event) {
    return event.getTimeStamp() + "," + event.getRenderedMessage() + LINE_SEP;
  }

  @Override
  public boolean ignoresThrowable() {
    return true;
  }

  @Override
  public void activateOptions() {
  }

  public enum TimestampFormat {
    /** Milliseconds since the epoch. */
    NUMERIC_TIMESTAMP
  }
}
