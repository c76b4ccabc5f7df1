/*
 * Tests the two consumers of a finished call's record. One is the slow-call logger, fed one record
 * through onMetricsFinalized and read back through a captured appender. The other is the
 * per-procedure aggregate, fed through recordData and read back by column constant name. Every
 * record comes from the call helper, which fixes the data source to "ds" and the procedure to "p".
 */
package com.torneno.storedprocedure.logging;

import com.torneno.storedprocedure.CallerType;
import com.torneno.storedprocedure.Plugin;
import com.torneno.storedprocedure.logging.aggregated.StoredProcedureAggregatedLoggingData;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.torneno.storedprocedure.Plugin.setting;
import static org.junit.jupiter.api.Assertions.*;

/** The consumers of every call's metrics. */
class MetricsRulesTest {

  /**
   * Sets only total time, success, caller type, data source, procedure name and execute time, so
   * every other field reaches the logged line as null.
   */
  private static StoredProcedureLoggingData call(long totalTime, boolean success, CallerType callerType, Long executeTime) {
    return new StoredProcedureLoggingDataBuilder().setTotalTime(totalTime).setSuccess(success).setCallerType(callerType)
        .setDataSourceName("ds").setProcedureName("p").setExecuteTime(executeTime).createStoredProcedureLoggingData();
  }

  @Test
  void slowLogTakesCallsAtOrOverTheThreshold() throws Exception {
    // The threshold setting and the capture of the slow logger's output are both opened as
    // resources, so the try block closes them after the asserts.
    try (var threshold = setting("conf.executeStoredProcedure.SLOW_PROCEDURE_THRESHOLD_MS", "100");
         Plugin.Captured slow = new Plugin.Captured(StoredProcedureSlowLogger.LOGGER_NAME, new StoredProcedureLogWriter.Layout())) {
      StoredProcedureSlowLogger logger = new StoredProcedureSlowLogger();
      logger.onMetricsFinalized(call(99, true, CallerType.QUERY_FUNCTION, 1L));
      logger.onMetricsFinalized(call(100, true, CallerType.QUERY_FUNCTION, 1L));
      assertEquals(2, slow.lines.size());
      // The check reads only the second captured line, which must hold the 100 ms call: a leading
      // number, ds and p, execute time 1, total time 100, and the unset fields as null or "null".
      assertTrue(slow.lines.get(1).matches("\\d+,ds,p,null,null,null,null,1,null,100,\"null\",null,null,null,\"null\",null,\"null\""));
    }
  }

  @Test
  void aggregatesCountCallersFailuresAndRecordedPhases() {
    StoredProcedureAggregatedLoggingData data = new StoredProcedureAggregatedLoggingData("ds", "p");
    // One call each from a reaction, a smart service and a query function; the smart-service call
    // has no execute time, and the last two calls fail.
    data.recordData(call(10, true, CallerType.REACTION, 4L));
    data.recordData(call(30, false, CallerType.SMART_SERVICE, null));
    data.recordData(call(20, false, CallerType.QUERY_FUNCTION, 8L));

    // The REACTION caller is counted in the save-function column, and the two failed calls give a
    // failure count of 2.
    assertEquals(List.of(3L, 1L, 1L, 1L, 2L), List.of(data.getValueForColumn("TOTAL_COUNT"), data.getValueForColumn("TOTAL_SAVE_FUNCTION_CALL_COUNT"),
        data.getValueForColumn("TOTAL_SMART_SERVICE_CALL_COUNT"), data.getValueForColumn("TOTAL_QUERY_FUNCTION_CALL_COUNT"),
        data.getValueForColumn("TOTAL_FAILURE_COUNT")));
    // Execute time is taken only from the two calls that have one, so 4 and 8 give a mean of 6.0
    // and a max of 8; total time covers all three calls, (10+30+20)/3 = 20.0 with a max of 30.
    assertEquals(List.of(2L, 6.0, 8L, 20.0, 30L), List.of(data.getValueForColumn("TOTAL_EXECUTE_COUNT"), data.getValueForColumn("MEAN_EXECUTE_TIME_MS"),
        data.getValueForColumn("MAX_EXECUTE_TIME_MS"), data.getValueForColumn("MEAN_TOTAL_TIME_MS"), data.getValueForColumn("MAX_TOTAL_TIME_MS")));
    // Lookup is by the column's constant name, so a display-style name gives null.
    assertNull(data.getValueForColumn("Total Count"));
    // A record without a caller type makes recordData throw NullPointerException.
    assertThrows(NullPointerException.class, () -> data.recordData(call(1, true, null, null)));
  }
}
