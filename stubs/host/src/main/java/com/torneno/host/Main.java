// Stand-in for the host platform's part: it loads the plug-in's Spring configuration with the
// host's own beans, takes the plug-in's function, evaluates it with values made from the command
// line, prints the returned map, and on the way out logs the aggregated data as the platform's
// periodic writer would. Logs go to the folder logs/ under the current directory.
package com.torneno.host;

import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.storedprocedure.ExecuteStoredProcedureSpringConfig;
import com.torneno.storedprocedure.fn.ExecuteStoredProcedureFunction;
import com.torneno.storedprocedure.logging.StoredProcedureLogWriter;
import com.torneno.storedprocedure.logging.StoredProcedureSlowLogger;
import com.torneno.storedprocedure.logging.StoredProcedureTraceCsvLogger;
import com.torneno.storedprocedure.logging.aggregated.StoredProcedureAggregatedLoggingData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class Main {
  private static final String USAGE = "usage: DATA_SOURCE PROCEDURE [name=value ...] [--timeout N] [--autoCommit true|false]";

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println(USAGE);
      System.exit(2);
    }
    Logger summary = csvLog("execute-stored-procedure-summary", new StoredProcedureAggregatedLoggingData.SummaryLayout());
    Logger details = csvLog("execute-stored-procedure-details", new StoredProcedureAggregatedLoggingData.DetailsLayout());
    csvLog(StoredProcedureTraceCsvLogger.LOGGER_NAME, new StoredProcedureLogWriter.Layout());
    csvLog(StoredProcedureSlowLogger.LOGGER_NAME, new StoredProcedureLogWriter.Layout());
    try (AnnotationConfigApplicationContext context =
             new AnnotationConfigApplicationContext(ExecuteStoredProcedureSpringConfig.class, FeatureToggleClient.class)) {
      Function function = context.getBeansOfType(FunctionSupplier.class).values().stream()
          .map(supplier -> supplier.getFunctions().get(ExecuteStoredProcedureFunction.FN_ID))
          .filter(Objects::nonNull).findFirst().orElse(null);
      if (function == null) {
        System.out.println("There is no function " + ExecuteStoredProcedureFunction.FN_NAME);
        return;
      }
      Value<?> result = function.eval(new EvalPath(), arguments(args), new AppianScriptContext(Locale.getDefault()));
      ImmutableDictionary map = (ImmutableDictionary) result.getValue();
      for (String key : map.getKeys()) {
        System.out.println(key + ": " + map.get(key));
      }
    } finally {
      AggregatedDataCollector<?, ?, ?> collector =
          AggregatedDataCollectorProvider.getAggregatedDataCollector(AggregatedDataCollectorType.EXECUTE_STORED_PROCEDURE);
      if (collector != null) {
        summary.info(collector.getSummaryData());
        collector.getDetailsData().values().forEach(details::info);
      }
    }
  }

  /** dataSource, procedureName, inputs as a list of {name, value} maps, then timeout and autoCommit if given. */
  private static Value[] arguments(String[] args) {
    List<ImmutableDictionary> inputs = new ArrayList<>();
    Value<?> timeout = null;
    Value<?> autoCommit = null;
    for (int i = 2; i < args.length; i++) {
      if (args[i].equals("--timeout") && i + 1 < args.length) {
        timeout = parse(args[++i]);
      } else if (args[i].equals("--autoCommit") && i + 1 < args.length) {
        autoCommit = parse(args[++i]);
      } else if (args[i].contains("=")) {
        String[] nameAndValue = args[i].split("=", 2);
        inputs.add(new ImmutableDictionary(new String[] {"name", "value"},
            new Value[] {Type.STRING.valueOf(nameAndValue[0]), parse(nameAndValue[1])}));
      } else {
        throw new IllegalArgumentException(USAGE);
      }
    }
    List<Value<?>> values = new ArrayList<>(List.of(
        args[0].startsWith("cs:") ? Type.CONNECTED_SYSTEM.valueOf(Long.parseLong(args[0].substring(3))) : parse(args[0]),
        Type.STRING.valueOf(args[1]),
        Type.LIST_OF_MAP.valueOf(inputs.toArray(new ImmutableDictionary[0]))));
    if (timeout != null || autoCommit != null) {
      values.add(timeout == null ? Type.NULL.nullValue() : timeout);
    }
    if (autoCommit != null) {
      values.add(autoCommit);
    }
    return values.toArray(new Value[0]);
  }

  /** An INTEGER, DOUBLE or BOOLEAN value where the text reads as one, the null value for null, else a STRING value. */
  private static Value<?> parse(String text) {
    if (text.equals("null")) {
      return Type.NULL.nullValue();
    } else if (text.equals("true") || text.equals("false")) {
      return text.equals("true") ? Value.TRUE : Value.FALSE;
    } else if (text.matches("-?\\d{1,9}")) {
      return Type.INTEGER.valueOf(Integer.parseInt(text));
    } else if (text.matches("-?\\d*\\.\\d+")) {
      return Type.DOUBLE.valueOf(Double.parseDouble(text));
    }
    return Type.STRING.valueOf(text);
  }

  /** The logger, writing only to logs/NAME.csv through the layout; a new file starts with the header. */
  private static Logger csvLog(String loggerName, Layout layout) throws IOException {
    File file = new File("logs", loggerName.substring(loggerName.lastIndexOf('.') + 1) + ".csv");
    Logger logger = Logger.getLogger(loggerName);
    logger.setAdditivity(false);
    logger.setLevel(Level.INFO);
    logger.addAppender(new FileAppender(layout, file.getPath(), true) {
      @Override
      protected void writeHeader() {
        if (file.length() == 0) {
          super.writeHeader();
        }
      }
    });
    return logger;
  }
}
