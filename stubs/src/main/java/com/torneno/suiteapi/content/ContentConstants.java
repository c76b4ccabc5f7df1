// Stand-in for the host platform's content constants.
package com.torneno.suiteapi.content;

public final class ContentConstants {
  /** Asks for the current version of a content object. */
  public static final Integer VERSION_CURRENT = -1;

  private ContentConstants() { }
}
