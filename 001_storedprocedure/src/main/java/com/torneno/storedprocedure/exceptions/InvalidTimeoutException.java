/*
 * Error for an out-of-range timeout; the allowed maximum is passed as the message parameter.
 */
package com.torneno.storedprocedure.exceptions;

public class InvalidTimeoutException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.invalidTimeout";

    public InvalidTimeoutException(int maxTimeout) {
        setParameters(maxTimeout);
        resourceKey = RESOURCE_KEY;
    }
}
