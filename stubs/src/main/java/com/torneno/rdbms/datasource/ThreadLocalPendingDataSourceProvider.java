// Stand-in for the host platform's connected-system data sources, by the system's uuid: settings
// connectedSystem.dataSource.<uuid>.url.
package com.torneno.rdbms.datasource;

public class ThreadLocalPendingDataSourceProvider extends SettingsDataSourceProvider {
  public ThreadLocalPendingDataSourceProvider() {
    super("connectedSystem.dataSource");
  }
}
