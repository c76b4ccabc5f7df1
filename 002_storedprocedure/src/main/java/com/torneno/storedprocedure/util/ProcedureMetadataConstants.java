package com.torneno.storedprocedure.util;

/**
 * Constants used with metadata corresponding to stored procedures.
 */
public final class ProcedureMetadataConstants {
    /** Column name in ResultSet returned from DatabaseMetaData with catalog info. */
    public static final String PROCEDURE_CAT_KEY = "PROCEDURE_CAT";

    /** Column name in ResultSet returned from DatabaseMetaData with schema info. */
    public static final String PROCEDURE_SCHEMA_KEY = "PROCEDURE_SCHEM";

    /** Column name in ResultSet returned from DatabaseMetaData with name of the procedure. */
    public static final String PROCEDURE_NAME_KEY = "PROCEDURE_NAME";

    /** Column name in ResultSet returned from DatabaseMetaData for type of procedure column. */
    public static final String COLUMN_TYPE_KEY = "COLUMN_TYPE";

    /** Column name in ResultSet returned from DatabaseMetaData with name of procedure column. */
    public static final String COLUMN_NAME_KEY = "COLUMN_NAME";

    /** Column name in ResultSet returned from DatabaseMetaData with type of procedure column. */
    public static final String DATA_TYPE_KEY = "DATA_TYPE";

    /** Column name in ResultSet returned from DatabaseMetaData with name of procedure column type. */
    public static final String TYPE_NAME_KEY = "TYPE_NAME";

    /**
     * Since this is just a set of constants we want to prevent the client from
     * instantiating it.
     */
    private ProcedureMetadataConstants() { }
}
