/*
 * Error listing missing inputs: the names are joined with ", " into one parameter, so [a, b]
 * becomes "a, b" and an empty list gives "".
 */
package com.torneno.storedprocedure.exceptions;

import java.util.List;

public class MissingInputsException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.parameters.missingInputs";

    public MissingInputsException(List<String> missingInputsParameterNames) {
        setParameters(String.join(", ", missingInputsParameterNames));
        resourceKey = RESOURCE_KEY;
    }
}
