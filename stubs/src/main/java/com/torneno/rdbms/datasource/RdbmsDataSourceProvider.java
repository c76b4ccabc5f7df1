// Stand-in for the host platform's admin-console data sources: settings rdbms.dataSource.<name>.url.
package com.torneno.rdbms.datasource;

public class RdbmsDataSourceProvider extends SettingsDataSourceProvider {
  public RdbmsDataSourceProvider() {
    super("rdbms.dataSource");
  }
}
