/*
 * Access-denied error for a connected-system data source; the constructor sets only its fixed
 * resource key.
 */
package com.torneno.storedprocedure.exceptions;

public class CsDataSourceAccessException extends DataSourceAccessException {

    public static final String RESOURCE_KEY = "errors.dataSource.connectedSystem.accessDenied";

    public CsDataSourceAccessException() {
        resourceKey = RESOURCE_KEY;
    }
}
