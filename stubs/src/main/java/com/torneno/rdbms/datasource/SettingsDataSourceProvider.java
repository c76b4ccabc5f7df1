// Stand-in for how the host platform's providers find data sources: each key is a setting
// <prefix>.<key>.url holding the JDBC URL.
package com.torneno.rdbms.datasource;

import com.torneno.common.config.AbstractConfiguration;

import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

abstract class SettingsDataSourceProvider implements DataSourceProvider {
  private final String prefix;

  SettingsDataSourceProvider(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public Optional<DataSource> get(String key) {
    return Optional.ofNullable(AbstractConfiguration.getSetting(prefix + "." + key + ".url"))
        .map(DriverManagerDataSource::new);
  }
}
