/*
 * Identifies a data source by exactly one of two keys, a numeric csdsId or a string UUID. Each
 * constructor sets one key and leaves the other null. getDataSource uses whichever key is set to
 * choose the accessor's connected-system or legacy lookup, and the display name returns that key
 * as text. Equality and the hash cover both fields, so a numeric id never equals a UUID id.
 */
package com.torneno.storedprocedure.util;

import com.torneno.storedprocedure.DataSourceAccessor;
import com.torneno.storedprocedure.exceptions.DataSourceAccessException;

import java.util.Objects;

import javax.sql.DataSource;

public final class DataSourceId {
  private final String dataSourceUuid;
  private final Long csdsId;

  /**
   * The long is boxed into a non-null csdsId, so an id built this way always takes the
   * connected-system branch in getDataSource.
   */
  public DataSourceId(long csdsId) {
    this.csdsId = csdsId;
    this.dataSourceUuid = null;
  }

  public DataSourceId(String dataSourceUuid) {
    this.dataSourceUuid = dataSourceUuid;
    this.csdsId = null;
  }

  public DataSource getDataSource(DataSourceAccessor accessor) throws DataSourceAccessException {
    // csdsId is checked first; only when it is null is the UUID used.
    if (csdsId != null) {
      return accessor.getConnectedSystemDataSource(csdsId);
    }
    return accessor.getLegacyDataSource(dataSourceUuid);
  }

  public String getDataSourceDisplayName() {
    if (csdsId != null) {
      return String.valueOf(csdsId);
    }
    return dataSourceUuid;
  }

  @Override
  public String toString() {
    return getDataSourceDisplayName();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataSourceId that = (DataSourceId) o;
    return Objects.equals(dataSourceUuid, that.dataSourceUuid)
        && Objects.equals(csdsId, that.csdsId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dataSourceUuid, csdsId);
  }
}
