/*
 * Error for a procedure name that matched more than one procedure; that name is passed as the
 * message parameter.
 */
package com.torneno.storedprocedure.exceptions;

public class MultipleProceduresFoundException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.procedureName.multipleProceduresFound";

    public MultipleProceduresFoundException(String procedureName) {
        setParameters(procedureName);
        resourceKey = RESOURCE_KEY;
    }
}
