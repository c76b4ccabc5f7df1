// Stand-in for the host platform's Spring configuration of its data source providers.
package com.torneno.rdbms.datasource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceProviderSpringConfig {
  @Bean
  public RdbmsDataSourceProvider rdbmsDataSourceProvider() {
    return new RdbmsDataSourceProvider();
  }

  @Bean
  public JndiDataSourceProvider jndiDataSourceProvider() {
    return new JndiDataSourceProvider();
  }

  @Bean
  public ThreadLocalPendingDataSourceProvider threadLocalPendingDataSourceProvider() {
    return new ThreadLocalPendingDataSourceProvider();
  }

  @Bean
  public DataSourceCache dataSourceCache() {
    return new DataSourceCache();
  }
}
