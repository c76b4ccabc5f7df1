// Stand-in for the host platform's data settings: which data source is the platform's own.
package com.torneno.rdbms.config;

import com.torneno.common.config.AbstractConfiguration;

public class DataConfiguration extends AbstractConfiguration {
  public DataConfiguration() {
    super("conf.data", true);
  }

  public String getPrimaryDataSourceKey() {
    return getString("primaryDataSourceKey", null);
  }
}
