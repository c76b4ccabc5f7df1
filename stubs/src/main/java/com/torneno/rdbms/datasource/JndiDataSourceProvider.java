// Stand-in for the host platform's JNDI data sources: settings jndi.dataSource.<name>.url.
package com.torneno.rdbms.datasource;

public class JndiDataSourceProvider extends SettingsDataSourceProvider {
  public JndiDataSourceProvider() {
    super("jndi.dataSource");
  }
}
