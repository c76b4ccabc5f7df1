package com.torneno.storedprocedure;

import com.torneno.storedprocedure.exceptions.DataSourceAccessException;

import javax.sql.DataSource;

/**
 * Allows obtaining a Datasource.
 */
public interface DataSourceAccessor {

    /**
     * Gets a read-capable data source from legacy data source UUID
     *
     * @param dataSourceID DataSource ID
     * @throws DataSourceAccessException If dataSourceId is invalid or user doesn't have access
     * @returns A readable DataSource object
     */
    DataSource getLegacyDataSource(String dataSourceID) throws DataSourceAccessException;

    /**
     * Gets a read-capable data source from connected system ID
     *
     * @param connectedSystemId Connected system ID
     * @throws DataSourceAccessException If Connected System is invalid or user doesn't have access
     * @returns A readable DataSource object
     */
    DataSource getConnectedSystemDataSource(long connectedSystemId) throws DataSourceAccessException;
}
