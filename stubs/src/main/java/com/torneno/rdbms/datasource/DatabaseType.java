// Stand-in for the host platform's database types, told apart by what the JDBC driver reports.
package com.torneno.rdbms.datasource;

public enum DatabaseType {
  MYSQL("MySQL"),
  MARIADB("MariaDB"),
  AURORA_MYSQL("Aurora MySQL"),
  ORACLE("Oracle"),
  DB2("DB2"),
  SQLSERVER("SQL Server"),
  POSTGRESQL("PostgreSQL");

  private final String displayName;

  DatabaseType(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * The type whose name the database product name holds (MySQL on an Aurora driver is Aurora
   * MySQL), or null when it holds none.
   */
  public static DatabaseType getDatabaseType(String productName, String driverName) {
    String product = String.valueOf(productName).toLowerCase();
    for (DatabaseType type : values()) {
      if (product.contains(type.displayName.toLowerCase())) {
        return type == MYSQL && String.valueOf(driverName).contains("Aurora") ? AURORA_MYSQL : type;
      }
    }
    return null;
  }
}
