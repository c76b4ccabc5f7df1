/*
 * Each case pairs a database type with a name or descriptor, because the order of catalog and
 * schema and the parts a name needs differ by type. Expected descriptors are built by the
 * descriptor helper on the single data source id DS.
 */
package com.torneno.storedprocedure.util;

import com.torneno.storedprocedure.execution.ProcedureDescriptor;

import org.junit.jupiter.api.Test;

import static com.torneno.rdbms.datasource.DatabaseType.*;
import static com.torneno.storedprocedure.util.StoredProcedureUtils.getFullProcedureName;
import static com.torneno.storedprocedure.util.StoredProcedureUtils.getProcedureDescriptor;
import static org.junit.jupiter.api.Assertions.*;

/** Procedure names: split into parts, joined again, and whether they are fully qualified. */
class ProcedureNamesTest {
  private static final DataSourceId DS = new DataSourceId("ds");

  @Test
  void splitsNamesInTheDatabasesOrder() {
    // PostgreSQL reads catalog.schema.name, while MariaDB reads the first two parts the other way
    // round, schema.catalog.name.
    assertEquals(descriptor("cat", "sch", "p"), getProcedureDescriptor("cat.sch.p", POSTGRESQL, DS));
    assertEquals(descriptor("cat", "sch", "p"), getProcedureDescriptor("sch.cat.p", MARIADB, DS));
    // A two-part SQL Server name fills schema and name and leaves the catalog null.
    assertEquals(descriptor(null, "sch", "p"), getProcedureDescriptor("sch.p", SQLSERVER, DS));
    // The four-part name is not split: the whole text becomes the procedure name, with catalog and
    // schema null.
    assertEquals(descriptor(null, null, "a.b.c.d"), getProcedureDescriptor("a.b.c.d", MARIADB, DS));
    assertThrows(IllegalArgumentException.class, () -> getProcedureDescriptor("", MARIADB, DS));
  }

  @Test
  void joinsNamesInTheDatabasesOrder() {
    // SQL Server joins catalog first, MariaDB puts the schema before the catalog, and a null
    // catalog on PostgreSQL is left out, giving s.p.
    assertEquals("db.dbo.p", getFullProcedureName("db", "dbo", "p", SQLSERVER));
    assertEquals("s.c.p", getFullProcedureName("c", "s", "p", MARIADB));
    assertEquals("s.p", getFullProcedureName(null, "s", "p", POSTGRESQL));
    assertThrows(IllegalArgumentException.class, () -> getFullProcedureName("c", "s", null, MARIADB));
  }

  @Test
  void fullyQualifiedNamesHaveEveryPartTheDatabaseUses() {
    // MariaDB counts schema plus name as fully qualified even with a null catalog.
    assertTrue(descriptor(null, "s", "p").isFullyQualified(MARIADB));
    assertFalse(descriptor("c", "", "p").isFullyQualified(ORACLE));
    // PostgreSQL needs both catalog and schema, so a null catalog or an empty schema fails.
    assertFalse(descriptor(null, "s", "p").isFullyQualified(POSTGRESQL));
    assertTrue(descriptor("c", "s", "p").isFullyQualified(POSTGRESQL));
    assertFalse(descriptor("c", "", "p").isFullyQualified(POSTGRESQL));
    // SQL Server accepts catalog plus name with an empty schema.
    assertTrue(descriptor("c", "", "p").isFullyQualified(SQLSERVER));
    // A null database type throws rather than returning false.
    assertThrows(RuntimeException.class, () -> descriptor("c", "s", "p").isFullyQualified(null));
  }

  private static ProcedureDescriptor descriptor(String catalog, String schema, String name) {
    return new ProcedureDescriptor(catalog, schema, name, DS);
  }
}
