// Stand-in for the host platform's process activity registry, which asks the toggle client which
// smart services to offer.
package com.torneno.process;

import com.torneno.features.FeatureToggleClient;

public final class ActivityClassSupplierModern {
  private static volatile FeatureToggleClient featureToggleClient;

  private ActivityClassSupplierModern() { }

  public static void setFeatureToggleClient(FeatureToggleClient client) {
    featureToggleClient = client;
  }
}
