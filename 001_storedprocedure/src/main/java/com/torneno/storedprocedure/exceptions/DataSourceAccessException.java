package com.torneno.storedprocedure.exceptions;

/**
 * Information provided to the user when they cannot access a data source.
 * e.g. the user may not have the correct permissions or the data source UUID could be invalid
 */
public abstract class DataSourceAccessException extends StoredProcedureLocalizedException {
}
