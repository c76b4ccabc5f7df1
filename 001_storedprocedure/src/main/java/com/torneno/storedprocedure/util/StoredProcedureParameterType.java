/*
 * Parameter direction; INOUT counts as both input and output in the two checks.
 */
package com.torneno.storedprocedure.util;

public enum StoredProcedureParameterType {
    INPUT,
    OUTPUT,
    INOUT;

    public boolean isInput() {
        return this == INPUT || this == INOUT;
    }

    public boolean isOutput() {
        return this == OUTPUT || this == INOUT;
    }
}
