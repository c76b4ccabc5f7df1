// Stand-in for the host platform's composite provider: the first provider, in order, that has the key.
package com.torneno.rdbms.datasource;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

public class CompositeDataSourceProvider implements DataSourceProvider {
  private final List<DataSourceProvider> providers;

  public CompositeDataSourceProvider(List<DataSourceProvider> providers) {
    this.providers = providers;
  }

  @Override
  public Optional<DataSource> get(String key) {
    return providers.stream().map(provider -> provider.get(key)).flatMap(Optional::stream).findFirst();
  }
}
