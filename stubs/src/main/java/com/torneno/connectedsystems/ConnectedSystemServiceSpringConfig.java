// Stand-in for the host platform's Spring configuration of the connected system service.
package com.torneno.connectedsystems;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemServiceSpringConfig {
  @Bean
  public ConnectedSystemService connectedSystemService() {
    return new ConnectedSystemService();
  }
}
