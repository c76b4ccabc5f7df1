// Stand-in for the host platform's tracing span: logs its name and duration at debug when closed.
package com.torneno.tracing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseableSpan implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(CloseableSpan.class);
  private final String name;
  private final long start = System.nanoTime();

  CloseableSpan(String name) {
    this.name = name;
  }

  @Override
  public void close() {
    LOG.debug("Span {} took {} us", name, (System.nanoTime() - start) / 1000);
  }
}
