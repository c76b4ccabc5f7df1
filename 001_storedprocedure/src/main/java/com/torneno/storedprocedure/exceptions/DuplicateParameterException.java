/*
 * Error for duplicate input parameter names; the names arrive as one prebuilt string passed as the
 * sole parameter.
 */
package com.torneno.storedprocedure.exceptions;

public class DuplicateParameterException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.parameters.inputs.duplicateNames";

    public DuplicateParameterException(String inputParameterNames) {
        setParameters(inputParameterNames);
        resourceKey = RESOURCE_KEY;
    }
}
