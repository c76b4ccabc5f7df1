/*
 * Error for an invalid input, passing the parameter name and then its type as two message
 * parameters with a fixed key.
 */
package com.torneno.storedprocedure.exceptions;

public class InvalidParameterException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.invalidParameters";

    public InvalidParameterException(String parameterName, String parameterType) {
        setParameters(parameterName, parameterType);
        resourceKey = RESOURCE_KEY;
    }
}
