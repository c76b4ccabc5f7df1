package com.torneno.storedprocedure.exceptions;

import com.torneno.core.expr.portable.Type;

/**
 * Signals a definition that uses an Appian type not currently supported.
 */
public class UnsupportedAppianTypeException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.procedureInput.unsupportedAppianDataType";

    public UnsupportedAppianTypeException(int dataType) {
        // The numeric type ID is turned into its type's display string before becoming the message
        // parameter.
        setParameters(Type.getType(dataType).toString());
        resourceKey = RESOURCE_KEY;
    }
}
