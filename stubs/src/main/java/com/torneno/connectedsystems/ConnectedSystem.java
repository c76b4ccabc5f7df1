// Stand-in for the host platform's connected system object.
package com.torneno.connectedsystems;

public class ConnectedSystem {
  private final String uuid;

  public ConnectedSystem(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
