// Stand-in for the host platform's configuration base: settings come from the host's settings file
// (host.properties on the classpath), and a -D system property of the same name overrides one.
package com.torneno.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public abstract class AbstractConfiguration {
  private static final Properties SETTINGS = new Properties();

  static {
    try (InputStream in = AbstractConfiguration.class.getResourceAsStream("/host.properties")) {
      SETTINGS.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private final String prefix;

  /**
   * @param reloadable whether the host may reload the settings; this stand-in reads them on every
   *                   call, so a changed system property is seen at once.
   */
  protected AbstractConfiguration(String prefix, boolean reloadable) {
    this.prefix = prefix;
  }

  /** The host's setting of that full name, or null. */
  public static String getSetting(String name) {
    return System.getProperty(name, SETTINGS.getProperty(name));
  }

  protected String getString(String key, String defaultValue) {
    String value = getSetting(prefix + "." + key);
    return value == null ? defaultValue : value.trim();
  }

  protected int getInt(String key, int defaultValue) {
    String value = getString(key, null);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  protected boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key, null);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
