// Stand-in for the host platform's feature toggle client: a toggle is on as its definition says,
// unless the host's setting of the same key says otherwise.
package com.torneno.features;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.features.internal.FeatureToggleDefinition;

import java.util.List;

public class FeatureToggleClient {
  private final List<FeatureToggleDefinition> definitions;

  public FeatureToggleClient(List<FeatureToggleDefinition> definitions) {
    this.definitions = definitions;
  }

  /** An undefined toggle is off. */
  public boolean isFeatureEnabled(String key) {
    String setting = AbstractConfiguration.getSetting(key);
    if (setting != null) {
      return Boolean.parseBoolean(setting.trim());
    }
    return definitions.stream().anyMatch(d -> d.getKey().equals(key) && d.getDefaultValue());
  }
}
