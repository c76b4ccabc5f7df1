/*
 * Describes one parameter of a database procedure: its name, its direction and an int SQL type
 * code. isInput and isOutput delegate to the direction enum, so an INOUT parameter answers true to
 * both. Equality and the hash use all three fields, with the enum compared by identity, so two
 * entries match only when name, direction and type code all agree. toString prints the same three
 * fields.
 */
package com.torneno.storedprocedure.util;

import java.util.Objects;

public class DbProcedureInputMetadata {
    private final String parameterName;
    private final StoredProcedureParameterType parameterType;
    private final int sqlDataType;

    public DbProcedureInputMetadata(String parameterName, StoredProcedureParameterType parameterType, int sqlDataType) {
        this.parameterName = parameterName;
        this.parameterType = parameterType;
        this.sqlDataType = sqlDataType;
    }

    public String getParameterName() {
        return parameterName;
    }

    /**
     * A null parameterType makes this method and isOutput throw NullPointerException, because the
     * constructor accepts null without checking.
     */
    public boolean isInput() {
        return parameterType.isInput();
    }

    public boolean isOutput() {
        return parameterType.isOutput();
    }

    public int getSQLDataType() {
        return sqlDataType;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
          return true;
      }
      if (o == null || getClass() != o.getClass()) {
          return false;
      }
      DbProcedureInputMetadata that = (DbProcedureInputMetadata) o;
      return sqlDataType == that.sqlDataType &&
          Objects.equals(parameterName, that.parameterName) &&
          parameterType == that.parameterType;
    }

    @Override
    public int hashCode() {
      return Objects.hash(parameterName, parameterType, sqlDataType);
    }

    @Override
    public String toString() {
      return "DbProcedureInputMetadata{" +
          "parameterName='" + parameterName + '\'' +
          ", parameterType=" + parameterType +
          ", sqlDataType=" + sqlDataType +
          '}';
    }
}
