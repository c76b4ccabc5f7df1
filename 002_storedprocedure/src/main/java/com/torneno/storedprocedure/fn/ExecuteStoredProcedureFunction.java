/*
 * Runs a named stored procedure on a data source as an expression function and returns the result
 * as an expression value. eval wraps evalInner in a debug trace. evalInner reads the positional
 * arguments (data source, procedure name, then optional inputs, timeout and autoCommit), resolves
 * the data source, starts a metric collector from the injected factory and passes everything to
 * StoredProcedureService. A successful run records the TRANSFORM phase and broadcasts metrics
 * before returning. Any exception inside the try becomes a returned error map built from a
 * localized or plain message.
 */
package com.torneno.storedprocedure.fn;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.storedprocedure.StoredProcedureService;
import com.torneno.storedprocedure.exceptions.DataSourceParameterException;
import com.torneno.storedprocedure.exceptions.StoredProcedureLocalizedException;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollector;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollectorFactory;
import com.torneno.storedprocedure.util.DataSourceId;
import com.torneno.storedprocedure.util.ProcedureExecutionResult;
import com.torneno.storedprocedure.util.StoredProcedureResources;
import com.torneno.storedprocedure.util.StoredProcedureUtils;
import com.torneno.storedprocedure.util.UserDefinedProcedureInput;
import com.torneno.tracing.TracingHelper;
import com.torneno.util.BundleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Library function that calls a stored procedure by name on a specified data source.
 */
public class ExecuteStoredProcedureFunction extends Function {

  public static final String FN_NAME = "executeStoredProcedureForQuery_appian_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Keyword order matches the positional indices used below: dataSource 0, procedureName 1, inputs
   * 2, timeout 3, autoCommit 4.
   */
  private static final String[] INPUT_KEYWORDS = {
      "dataSource", "procedureName", "inputs", "timeout", "autoCommit"
  };
  private static final int MIN_INPUTS = 2;
  private static final int MAX_INPUTS = 5;
  private static final int DATA_SOURCE_KEY_IDX = 0;
  private static final int PROCEDURE_NAME_KEY_IDX = 1;
  /**
   * These are argument counts, not indices: three arguments means inputs only, and four means
   * inputs and timeout.
   */
  private static final int ONE_OPTIONAL_PARAMETER = 3;
  private static final int TWO_OPTIONAL_PARAMETERS = 4;
  private static final Logger LOG = LoggerFactory.getLogger(ExecuteStoredProcedureFunction.class);
  /**
   * Both services are injected once and shared by every evaluation of this function instance.
   */
  private final StoredProcedureService storedProcedureService;
  private final StoredProcedureMetricCollectorFactory metricCollectorFactory;

  public ExecuteStoredProcedureFunction(StoredProcedureService storedProcedureService,
      StoredProcedureMetricCollectorFactory metricCollectorFactory) {
    this.storedProcedureService = storedProcedureService;
    this.metricCollectorFactory = metricCollectorFactory;
    // Registers INPUT_KEYWORDS with the base Function so the argument positions carry those names.
    setKeywords(INPUT_KEYWORDS);
  }

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    return TracingHelper.traceDebug("ExecuteStoredProcedureFunction#eval", () -> evalInner(evalPath, value, context));
  }

  private Value<?> evalInner(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, MIN_INPUTS, MAX_INPUTS);

    String dataSourceDisplayName = "";
    // The name is read before the try so the error log in the catch can still name the procedure.
    String procedureName = (String) value[PROCEDURE_NAME_KEY_IDX].getValue();
    StoredProcedureMetricCollector metrics = null;
    // Stays null when autoCommit is absent or null, and that null is passed unchanged to the
    // service.
    Boolean shouldUseAutoCommit = null;
    List<UserDefinedProcedureInput> userDefinedProcedureInputs = Collections.emptyList();
    Integer timeout = null;

    // Branches on the argument count. This extraction runs outside the try, so a failing cast here
    // propagates to the caller instead of becoming an error map.
    switch (value.length) {
      case TWO_OPTIONAL_PARAMETERS:
        userDefinedProcedureInputs = extractInputParameters(value[2], context);
        timeout = Type.INTEGER.castStorage(value[3], context.getSession());
        break;

      case ONE_OPTIONAL_PARAMETER:
        userDefinedProcedureInputs = extractInputParameters(value[2], context);
        break;

      case MAX_INPUTS:
        userDefinedProcedureInputs = extractInputParameters(value[2], context);
        timeout = Type.INTEGER.castStorage(value[3], context.getSession());

        // A missing or null-valued autoCommit leaves the flag null. Otherwise it is true only when
        // the cast equals Constants.BOOLEAN_TRUE, so any other value becomes false.
        boolean isNull = null == value[MAX_INPUTS - 1] || value[MAX_INPUTS - 1].isNull();
        shouldUseAutoCommit = isNull ? null
            : Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(value[MAX_INPUTS - 1], context.getSession()));
        break;

      case MIN_INPUTS:
        break;

      // Reached only when value.length is outside 2 to 5.
      default:
        throw new IllegalArgumentException("Invalid length of input. Length of value: " + value.length);
    }

    try {
      DataSourceId dsId;
      // A string names the data source, and a connected system value supplies a numeric id. Any
      // other type throws DataSourceParameterException, which the catch turns into an error map
      // before any collector exists.
      if (value[DATA_SOURCE_KEY_IDX].getType() == Type.STRING) {
        dsId = new DataSourceId((String) value[DATA_SOURCE_KEY_IDX].getValue());
      } else if (value[DATA_SOURCE_KEY_IDX].getType() == Type.CONNECTED_SYSTEM) {
        dsId = new DataSourceId(value[DATA_SOURCE_KEY_IDX].longValue());
      } else {
        throw new DataSourceParameterException();
      }
      dataSourceDisplayName = dsId.getDataSourceDisplayName();
      // The collector's clock starts here, so data source resolution above counts toward neither
      // its phases nor its total time.
      metrics = metricCollectorFactory.startTracking(dataSourceDisplayName, procedureName);

      ProcedureExecutionResult procedureExecutionResult = storedProcedureService
          .runStoredProcedureWithValidation(procedureName, dsId, userDefinedProcedureInputs, timeout, shouldUseAutoCommit, context, metrics);

      Value<?> result = StoredProcedureUtils.convertExecutionResultToValue(procedureExecutionResult);

      // TRANSFORM time runs from the collector's previous phase mark, or from its creation if
      // there is none, so it includes the result conversion above.
      metrics.trackExecutionPhaseCompleted(StoredProcedureMetricCollector.Phase.TRANSFORM);
      metrics.broadcastMetrics();
      return result;
    } catch (Exception e) {
      // dataSourceDisplayName still holds its initial value if resolving the data source failed.
      LOG.error("Error executing stored procedure [{}] for data source [{}]",
          procedureName, dataSourceDisplayName, e);
      String errorMsg;
      // A localized exception carries a resource key and parameters, rendered in the caller's
      // locale from the stored procedure bundle. Other exceptions fall back to getMessage.
      if (e instanceof StoredProcedureLocalizedException) {
        StoredProcedureLocalizedException spException = (StoredProcedureLocalizedException) e;
        String resourceKey = spException.getMessageResourceKey();
        Object[] exceptionParams = spException.getParameters();
        ResourceBundle resourceBundle = BundleUtils
            .getBundle(StoredProcedureResources.RESOURCE_BUNDLE_NAME,
                context.getLocale());
        errorMsg = BundleUtils.getText(resourceBundle, resourceKey, exceptionParams);
      } else {
        errorMsg = e.getMessage();
      }

      // metrics is null when the failure happened before startTracking, for example on an
      // unsupported data source type.
      if (metrics != null) {
        metrics.trackError(errorMsg);
        metrics.broadcastMetrics();
      }

      // Failures are returned as a value rather than thrown, so callers must inspect the result.
      return StoredProcedureUtils.createErrorReturnMap(errorMsg);
    }
  }

  /**
   * Casts the inputs argument to a list of maps. Each map's name entry becomes the parameter name,
   * cast to String, and its value entry is kept as the raw Value, in list order. A null cast
   * result yields an empty list.
   */
  private List<UserDefinedProcedureInput> extractInputParameters(Value<?> inputsValue, AppianScriptContext context) {
    List<UserDefinedProcedureInput> parameters = new ArrayList<>();
    ImmutableDictionary[] rawParameters = Type.LIST_OF_MAP
        .castStorage(inputsValue, context.getSession());
    if (rawParameters != null) {
      for (ImmutableDictionary param : rawParameters) {
        parameters
            .add(new UserDefinedProcedureInput(
                (String) param.getValue("name").getValue(),
                param.getValue("value")));
      }
    }
    return parameters;
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.RDBMS;
  }
}
