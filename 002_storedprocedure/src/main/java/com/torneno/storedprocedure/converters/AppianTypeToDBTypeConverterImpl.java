package com.torneno.storedprocedure.converters;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;

import java.math.BigDecimal;
import java.sql.JDBCType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppianTypeToDBTypeConverterImpl implements AppianTypeToDBTypeConverter {
  private static final Logger LOG = LoggerFactory.getLogger(AppianTypeToDBTypeConverterImpl.class);

  /**
   * Converts the Appian value to a type that can be passed to a SQL database and matches the given
   * parameter type.
   *
   * <p>Appian values that need to go into a BIT parameter on Postgres are converted to a boolean,
   * using the same conversion as Appian's Type.Boolean#castStorage.
   *
   * @param appianValue the appian value to be converted
   * @param jdbcType    the parameter type
   * @param dbType      the SQL database the query is going to
   * @return the converted value, ready to be passed as a SQL parameter
   */
  @Override
  public Object convert(
      AppianScriptContext context,
      Value appianValue,
      JDBCType jdbcType,
      DatabaseType dbType
  ) {
    // A null value returns SQL null before any type handling, so a null into a Postgres BIT stays
    // null rather than becoming false.
    Object parameterValue = API.valueToTypedValue(appianValue).getValue();
    if (parameterValue == null) {
      return null;
    }

    // Only Postgres gets type coercion; every other database receives the unwrapped value
    // unchanged.
    if (dbType == DatabaseType.POSTGRESQL) {
      if (jdbcType == JDBCType.BIT) {
        // Casts the original Appian value, not the unwrapped object, so the Appian boolean rules
        // apply.
        Integer boolInt = Type.BOOLEAN.castStorage(appianValue, context.getSession());
        return boolInt.equals(Constants.BOOLEAN_TRUE);
      } else if (parameterValue instanceof Number numVal) {
        switch (jdbcType) {
          case SMALLINT:
            // Narrowing wraps out-of-range values, e.g. 70000 becomes 4464.
            return numVal.shortValue();
          case INTEGER:
            return numVal.intValue();
          case BIGINT:
            return numVal.longValue();
          case FLOAT:
            return numVal.floatValue();
          case DOUBLE:
            return numVal.doubleValue();
          case NUMERIC:
          case DECIMAL:
            // valueOf goes through Double.toString, so 0.1 gives BigDecimal 0.1 rather than its
            // full binary expansion.
            return BigDecimal.valueOf(numVal.doubleValue());
          default:
            // After the warning the number falls through and is returned as is.
            LOG.warn("Number input was received but parameter was of SQL type [{}].", jdbcType.getName());
        }
      }
    }

    return parameterValue;
  }

}
