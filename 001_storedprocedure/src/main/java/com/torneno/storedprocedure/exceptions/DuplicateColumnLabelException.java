/*
 * Error for a repeated result column label; the duplicate label is the message parameter beside a
 * fixed key.
 */
package com.torneno.storedprocedure.exceptions;

public class DuplicateColumnLabelException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.duplicateColumnLabel";

    public DuplicateColumnLabelException(String duplicateColumnName) {
        setParameters(duplicateColumnName);
        resourceKey = RESOURCE_KEY;
    }
}
