/*
 * Value type naming a stored procedure by catalog, schema and procedure name plus the data source
 * that holds it, all kept in final fields. equals and hashCode both use all four fields, so
 * descriptors with equal parts match as hash map keys. isFullyQualified decides, per database
 * type, which name parts must be present before the name counts as complete.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.util.DataSourceId;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ProcedureDescriptor {

    private final String catalogName;
    private final String schemaName;
    private final String procedureName;

    private final DataSourceId dataSourceId;

    /*
    * Databases that support two-part identifiers.
    */
    private final List<DatabaseType> DBS_WITH_TWO_PART_IDENTIFIERS = Arrays.asList(DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AURORA_MYSQL, DatabaseType.ORACLE, DatabaseType.DB2);

    /*
    * Databases that support three-part identifiers.
    */
    private final List<DatabaseType> DBS_WITH_THREE_PART_IDENTIFIERS = Arrays.asList(DatabaseType.SQLSERVER, DatabaseType.POSTGRESQL);

    public ProcedureDescriptor(
            String catalogName,
            String schemaName,
            String procedureName,
            DataSourceId dataSourceId
    ) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.procedureName = procedureName;
        this.dataSourceId = dataSourceId;
    }

    public String getCatalogName() {
        return this.catalogName;
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public String getProcedureName() {
        return this.procedureName;
    }

    public DataSourceId getDataSourceId() {
        return this.dataSourceId;
    }

    /**
     * Two-part dialects need a non-empty schema and name, and the catalog is ignored; three-part
     * dialects also need a non-empty catalog. Example: catalog "db", schema "", name "p" passes on
     * SQLSERVER but fails on POSTGRESQL, because && binds tighter than ||, so SQL Server only
     * needs a non-null schema.
     */
    public boolean isFullyQualified(DatabaseType databaseType) {
      boolean isProcedureNameSet = procedureName != null && !procedureName.isEmpty();
      if (DBS_WITH_TWO_PART_IDENTIFIERS.contains(databaseType)) {
        boolean isSchemaSet = schemaName != null && !schemaName.isEmpty();
        return isSchemaSet && isProcedureNameSet;
      } else if (DBS_WITH_THREE_PART_IDENTIFIERS.contains(databaseType)) {
        boolean isCatalogSet = catalogName != null && !catalogName.isEmpty();
        /*
        * On MS SQL Server an empty (but non-null) schema name is accepted;
        * other databases need a non-empty schema name.
        */
        boolean isSchemaSet = databaseType == DatabaseType.SQLSERVER && schemaName != null || schemaName != null && !schemaName.isEmpty();
        return isCatalogSet && isSchemaSet && isProcedureNameSet;
      }
      // Any database type in neither list, null included, ends here with an unchecked exception
      // and not a false result.
      throw new RuntimeException("Could not determine if procedure name is fully qualified for database " + databaseType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcedureDescriptor that = (ProcedureDescriptor) o;
        return Objects.equals(catalogName, that.catalogName) &&
            Objects.equals(schemaName, that.schemaName) &&
            Objects.equals(procedureName, that.procedureName) &&
            Objects.equals(dataSourceId, that.dataSourceId);
   }

    @Override
    public int hashCode() {

      return Objects.hash(catalogName, schemaName, procedureName, dataSourceId);
    }
}
