// Stand-in for the host platform's aggregate of monitored operations, with its columns, monitoring
// levels and the log layout that writes aggregates as CSV lines.
package com.torneno.common.monitoring;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public abstract class AggregatedData<L> {

  public abstract void recordData(L loggingData);

  public abstract List<Object> getTraceLine(L loggingData);

  public abstract AggregatedColumn[] getColumns();

  /** The value of the column with that constant name. */
  public abstract Object getValueForColumn(String column);

  public interface AggregatedColumn {
    String name();

    String getColumnName();

    boolean isShownInTrace();

    boolean isShownInSummary();

    boolean isShownInDetails();
  }

  public enum MonitoringLevel {
    SUMMARY,
    DETAILS;

    boolean shows(AggregatedColumn column) {
      return this == SUMMARY ? column.isShownInSummary() : column.isShownInDetails();
    }
  }

  /** Writes the names of the columns shown at its level as the header, and a line per logged aggregate. */
  public abstract static class AbstractLogLayout extends Layout {
    private final List<AggregatedColumn> columns;

    protected AbstractLogLayout(AggregatedColumn[] columns, MonitoringLevel level) {
      this.columns = Arrays.stream(columns).filter(level::shows).collect(Collectors.toList());
    }

    @Override
    public String getHeader() {
      return columns.stream().map(AggregatedColumn::getColumnName).collect(Collectors.joining(",")) + LINE_SEP;
    }

    @Override
    public String format(LoggingEvent event) {
      AggregatedData<?> data = (AggregatedData<?>) event.getMessage();
      return columns.stream().map(c -> String.valueOf(data.getValueForColumn(c.name()))).collect(Collectors.joining(",")) + LINE_SEP;
    }

    @Override
    public boolean ignoresThrowable() {
      return true;
    }

    @Override
    public void activateOptions() {
    }
  }
}
