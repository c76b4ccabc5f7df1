// Stand-in for the host platform's connected system service: the systems are the settings
// connectedSystem.<id>.uuid.
package com.torneno.connectedsystems;

import com.torneno.common.config.AbstractConfiguration;

public class ConnectedSystemService {

  /** The connected system with that id; an unknown id throws. Only the current version exists here. */
  public ConnectedSystem getVersion(Long id, Integer version) {
    String uuid = AbstractConfiguration.getSetting("connectedSystem." + id + ".uuid");
    if (uuid == null) {
      throw new IllegalArgumentException("No connected system with id " + id);
    }
    return new ConnectedSystem(uuid);
  }
}
