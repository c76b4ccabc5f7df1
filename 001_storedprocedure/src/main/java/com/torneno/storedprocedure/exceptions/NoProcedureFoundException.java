/*
 * Error for a procedure name with no match; the searched name is passed as the message parameter.
 */
package com.torneno.storedprocedure.exceptions;

public class NoProcedureFoundException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.procedureName.noProcedureFound";

    public NoProcedureFoundException(String procedureName) {
        setParameters(procedureName);
        resourceKey = RESOURCE_KEY;
    }
}
