package com.torneno.storedprocedure.util;

/**
 * One procedure parameter as it is bound: its metadata and the value converted for the database.
 */
public class DbProcedureInput {
    private final DbProcedureInputMetadata dbProcedureInputMetadata;
    private final Object value;

    public DbProcedureInput(DbProcedureInputMetadata dbProcedureInputMetadata, Object value) {
        this.dbProcedureInputMetadata = dbProcedureInputMetadata;
        this.value = value;
    }

    public DbProcedureInputMetadata getDbProcedureInputMetadata() {
        return dbProcedureInputMetadata;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
      return "DbProcedureInput{" +
          "dbProcedureInputMetadata=" + dbProcedureInputMetadata +
          ", value=" + value +
          '}';
    }
}
