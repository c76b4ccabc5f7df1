/*
 * Error for a result column without a label, identified by its position passed as the message
 * parameter.
 */
package com.torneno.storedprocedure.exceptions;

public class EmptyColumnLabelException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.emptyColumnLabel";

    public EmptyColumnLabelException(int columnPosition) {
        setParameters(columnPosition);
        resourceKey = RESOURCE_KEY;
    }
}
