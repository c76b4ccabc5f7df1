// Stand-in for the host platform's casts from JDBC date and time objects to what DATE, TIME and
// TIMESTAMP store.
package com.torneno.core.type;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public final class Cast {
  private Cast() { }

  public static LocalDate toKDate(Date date) {
    return date == null ? null : date.toLocalDate();
  }

  public static LocalTime toKTime(Time time) {
    return time == null ? null : time.toLocalTime();
  }

  public static LocalDateTime toKTimestamp(Timestamp timestamp) {
    return timestamp == null ? null : timestamp.toLocalDateTime();
  }
}
