// Stand-in for the host platform's script context: the evaluating user's locale and session.
package com.torneno.core.expr;

import java.util.Locale;

public class AppianScriptContext {
  private final Locale locale;

  public AppianScriptContext(Locale locale) {
    this.locale = locale;
  }

  /** The session the script runs in; this stand-in's session is the context itself. */
  public Object getSession() {
    return this;
  }

  public Locale getLocale() {
    return locale;
  }
}
