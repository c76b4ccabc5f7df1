// Stand-in for the host platform's expression function base class.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

public abstract class Function {
  private String[] keywords;

  protected void setKeywords(String... keywords) {
    this.keywords = keywords;
  }

  /** Rejects an argument count outside [min, max]. */
  protected void check(Value[] values, int min, int max) {
    if (values.length < min || values.length > max) {
      throw new IllegalArgumentException("Expected between " + min + " and " + max + " parameters " + String.join(", ", keywords)
          + " but received " + values.length);
    }
  }

  public abstract Value<?> eval(EvalPath evalPath, Value[] values, AppianScriptContext context);

  public abstract ResourceBoundCategory getResourceBoundCategory();
}
