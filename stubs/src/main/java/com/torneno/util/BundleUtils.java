// Stand-in for the host platform's message bundle helpers.
package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class BundleUtils {
  private BundleUtils() { }

  public static ResourceBundle getBundle(String name, Locale locale) {
    return ResourceBundle.getBundle(name, locale);
  }

  /** The bundle's text for the key, with {0}, {1}, ... filled from the parameters. */
  public static String getText(ResourceBundle bundle, String key, Object... params) {
    return MessageFormat.format(bundle.getString(key), params);
  }
}
