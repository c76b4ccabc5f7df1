/*
 * Error for a badly formatted data source parameter; the constructor records only its fixed
 * resource key.
 */
package com.torneno.storedprocedure.exceptions;

public class DataSourceParameterException extends StoredProcedureLocalizedException {

    public static final String RESOURCE_KEY = "errors.parameters.dataSource.format";

    public DataSourceParameterException() {
        resourceKey = RESOURCE_KEY;
    }

}
