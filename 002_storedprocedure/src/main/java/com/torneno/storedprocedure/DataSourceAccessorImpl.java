/*
 * Looks up a javax.sql.DataSource for a stored procedure call in one of two ways: by a legacy data
 * source key or by a connected system id. The legacy path reads the configured primary data source
 * key, refuses it, and then asks the legacy provider. The connected-system path loads the current
 * version of the connected system, takes its uuid and asks the other provider. Both paths turn a
 * failed or empty lookup into a DataSourceAccessException subtype instead of returning null.
 */
package com.torneno.storedprocedure;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.datasource.DataSourceProvider;
import com.torneno.storedprocedure.exceptions.CsDataSourceAccessException;
import com.torneno.storedprocedure.exceptions.DataSourceAccessException;
import com.torneno.storedprocedure.exceptions.LegacyDataSourceAccessException;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.content.ContentConstants;

import javax.sql.DataSource;

public class DataSourceAccessorImpl implements DataSourceAccessor {

    private final DataSourceProvider dataSourceProvider;
    /**
     * In the Spring config this is the composite JNDI/admin-console provider, used only for legacy
     * keys.
     */
    private final DataSourceProvider legacyDataSourceProvider;
    private final ConnectedSystemService connectedSystemService;

    public DataSourceAccessorImpl(DataSourceProvider dataSourceProvider,
                                  DataSourceProvider legacyDataSourceProvider,
                                  ConnectedSystemService connectedSystemService) {
        this.dataSourceProvider = dataSourceProvider;
        this.legacyDataSourceProvider = legacyDataSourceProvider;
        this.connectedSystemService = connectedSystemService;
    }

    public DataSource getLegacyDataSource(String uuid) throws DataSourceAccessException {
        DataConfiguration dataConfiguration = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        String primaryDataSource = dataConfiguration.getPrimaryDataSourceKey();

        // The primary key is rejected with the same exception as an unknown key, so callers cannot
        // tell the two cases apart. A null uuid fails here with a NullPointerException.
        if (uuid.equals(primaryDataSource)) {
            throw new LegacyDataSourceAccessException(uuid);
        }

        return legacyDataSourceProvider.get(uuid).orElseThrow(() -> new LegacyDataSourceAccessException(uuid));
    }

    public DataSource getConnectedSystemDataSource(long id) throws DataSourceAccessException {
        ConnectedSystem connectedSystem;

        try {
            connectedSystem = connectedSystemService
                    .getVersion(id, ContentConstants.VERSION_CURRENT);
        } catch (RuntimeException e) {
            throw new CsDataSourceAccessException();
        }

        final String uuid = connectedSystem.getUuid();

        // The provider is keyed by the connected system's uuid, not by the numeric id passed in.
        return dataSourceProvider.get(uuid).orElseThrow(CsDataSourceAccessException::new);
    }
}
