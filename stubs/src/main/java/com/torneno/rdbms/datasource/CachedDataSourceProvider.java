// Stand-in for the host platform's caching provider: asks its delegate once per key.
package com.torneno.rdbms.datasource;

import java.util.Optional;

import javax.sql.DataSource;

public class CachedDataSourceProvider implements DataSourceProvider {
  private final DataSourceCache cache;
  private final DataSourceProvider delegate;

  public CachedDataSourceProvider(DataSourceCache cache, DataSourceProvider delegate) {
    this.cache = cache;
    this.delegate = delegate;
  }

  @Override
  public Optional<DataSource> get(String key) {
    return Optional.ofNullable(cache.get(key, k -> delegate.get(k).orElse(null)));
  }
}
