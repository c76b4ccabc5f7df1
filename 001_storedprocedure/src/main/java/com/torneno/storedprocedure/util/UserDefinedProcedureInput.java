package com.torneno.storedprocedure.util;

import com.torneno.core.expr.portable.Value;

/**
 * One input as the user gave it: the parameter's name and its platform value.
 */
public class UserDefinedProcedureInput {
    private final String name;
    private final Value value;

    public UserDefinedProcedureInput(String name, Value value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }

    @Override
    public String toString() {
      return "UserDefinedProcedureInput{" +
          "name='" + name + '\'' +
          ", value=" + value +
          '}';
    }
}
