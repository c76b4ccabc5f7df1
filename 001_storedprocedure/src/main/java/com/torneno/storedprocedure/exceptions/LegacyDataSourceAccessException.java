/*
 * Access-denied error for a legacy data source, passing the rejected UUID as its message
 * parameter.
 */
package com.torneno.storedprocedure.exceptions;

public class LegacyDataSourceAccessException extends DataSourceAccessException {

    public static final String RESOURCE_KEY = "errors.dataSource.legacy.accessDenied";

    public LegacyDataSourceAccessException(String uuid) {
        setParameters(uuid);
        resourceKey = RESOURCE_KEY;
    }
}
