/*
 * Test support shared by every test class. It starts one Spring context at class load, looks up
 * the registered function in it, builds the function's arguments and reads its result map. It also
 * reaches the test databases over JDBC through the plug-in's own data source accessor. Host
 * settings are system properties set for the span of a try block, and Captured collects what a
 * log4j logger writes. Each call looks up the function, then evaluates it with a fresh EvalPath
 * and the shared English script context.
 */
package com.torneno.storedprocedure;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.storedprocedure.fn.ExecuteStoredProcedureFunction;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The plug-in as the platform joins it (the Spring context of ExecuteStoredProcedureSpringConfig
 * with the host's toggle client), and the databases the tests set up procedures in.
 */
public final class Plugin {
  public static final String MARIADB = "jdbc/mariadb";
  public static final String POSTGRES = "jdbc/postgres";
  /**
   * Started once when the class loads and shared by all tests; start() gives a fresh context where
   * a setting must be read while the context is built.
   */
  public static final AnnotationConfigApplicationContext CONTEXT = start();
  public static final AppianScriptContext SCRIPT_CONTEXT = new AppianScriptContext(Locale.ENGLISH);

  private Plugin() { }

  public static AnnotationConfigApplicationContext start() {
    // Each call builds a new context, so anything read at startup takes the settings' current
    // values.
    return new AnnotationConfigApplicationContext(ExecuteStoredProcedureSpringConfig.class, FeatureToggleClient.class);
  }

  /** The registered function, or null when none is registered. */
  public static Function function(ApplicationContext context) {
    // Asks every FunctionSupplier bean for the function id and takes the first match.
    return context.getBeansOfType(FunctionSupplier.class).values().stream()
        .map(supplier -> supplier.getFunctions().get(ExecuteStoredProcedureFunction.FN_ID))
        .filter(Objects::nonNull).findFirst().orElse(null);
  }

  public static ImmutableDictionary call(ApplicationContext context, Value<?>... args) {
    // The function's result value is cast to a map holding success, error, parameters and results.
    return (ImmutableDictionary) function(context).eval(new EvalPath(), args, SCRIPT_CONTEXT).getValue();
  }

  public static ImmutableDictionary call(Value<?>... args) {
    return call(CONTEXT, args);
  }

  /** Calls the procedure on the data source with the inputs given as name, value, name, value... */
  public static ImmutableDictionary run(String dataSource, String procedure, Object... inputs) {
    return call(Type.STRING.valueOf(dataSource), Type.STRING.valueOf(procedure), inputs(inputs));
  }

  public static Value<ImmutableDictionary[]> inputs(Object... namesAndValues) {
    List<ImmutableDictionary> inputs = new ArrayList<>();
    // Reads name and value pairs, so an odd number of arguments fails at the missing value, and
    // each name must be a String.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      inputs.add(new ImmutableDictionary(new String[] {"name", "value"},
          new Value[] {Type.STRING.valueOf((String) namesAndValues[i]), value(namesAndValues[i + 1])}));
    }
    // The pairs become a list of maps with keys name and value, the form the function takes as its
    // third argument.
    return Type.LIST_OF_MAP.valueOf(inputs.toArray(new ImmutableDictionary[0]));
  }

  public static Value<?> value(Object o) {
    // Values pass through; Integer and Boolean are wrapped, null becomes the null value, and
    // anything else must be a String.
    if (o instanceof Value<?> v) {
      return v;
    } else if (o instanceof Integer i) {
      return Type.INTEGER.valueOf(i);
    } else if (o instanceof Boolean b) {
      return b ? Value.TRUE : Value.FALSE;
    }
    return o == null ? Type.NULL.nullValue() : Type.STRING.valueOf((String) o);
  }

  /** The result map of a successful call, as text: "parameters results". */
  public static String ok(ImmutableDictionary result) {
    // On failure the assertion message shows the error entry.
    assertEquals(Value.TRUE, result.get("success"), () -> "failed: " + result.get("error"));
    // For job1 this gives {total: 5} [[{first: 2, second: 3}]].
    return result.get("parameters") + " " + result.get("results");
  }

  public static String error(ImmutableDictionary result) {
    assertEquals(Value.FALSE, result.get("success"));
    // Returns the error's text so tests can compare the whole message.
    return result.get("error").getValue().toString();
  }

  public static DataSource dataSource(String name) throws Exception {
    // Goes through the plug-in's DataSourceAccessor, so tests reach the databases that the named
    // data sources give.
    return CONTEXT.getBean(DataSourceAccessor.class).getLegacyDataSource(name);
  }

  public static void sql(String dataSource, String... statements) throws Exception {
    try (Connection conn = dataSource(dataSource).getConnection(); Statement statement = conn.createStatement()) {
      for (String sql : statements) {
        // Statements run in order on a single Statement, so later ones may rely on earlier ones,
        // such as a DROP before a CREATE.
        statement.execute(sql);
      }
    }
  }

  /** The first column of the first row. */
  public static Object query(String dataSource, String sql) throws Exception {
    try (Connection conn = dataSource(dataSource).getConnection(); var rs = conn.createStatement().executeQuery(sql)) {
      // Returns null when the query yields no row.
      return rs.next() ? rs.getObject(1) : null;
    }
  }

  /** Sets a host setting until closed. */
  public static AutoCloseable setting(String name, String value) {
    // Takes effect for code that reads the property on its next call; closing clears it rather
    // than restoring any earlier value.
    System.setProperty(name, value);
    return () -> System.clearProperty(name);
  }

  /** What a logger writes through a layout until closed: the header, then a line per event. */
  public static class Captured extends AppenderSkeleton implements AutoCloseable {
    public final List<String> lines = new ArrayList<>();
    private final Logger logger;

    public Captured(String loggerName, Layout layout) {
      this.logger = Logger.getLogger(loggerName);
      setLayout(layout);
      // The header is added first, so lines.get(0) is the header and events start at index 1.
      lines.add(layout.getHeader().trim());
      logger.addAppender(this);
    }

    @Override
    protected void append(LoggingEvent event) {
      // Each event is formatted by the given layout and trimmed of its line ending.
      lines.add(getLayout().format(event).trim());
    }

    @Override
    public boolean requiresLayout() {
      return true;
    }

    @Override
    public void close() {
      // Detaching stops the capture; lines collected so far stay readable.
      logger.removeAppender(this);
    }
  }
}
