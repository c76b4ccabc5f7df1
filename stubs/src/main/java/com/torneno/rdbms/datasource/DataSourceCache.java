// Stand-in for the host platform's data source cache: a data source once found is kept by its key.
package com.torneno.rdbms.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sql.DataSource;

public class DataSourceCache {
  private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

  /** The cached data source, or the loaded one, which is kept unless it is null. */
  DataSource get(String key, Function<String, DataSource> loader) {
    return dataSources.computeIfAbsent(key, loader);
  }
}
