/*
 * Declares one conversion: an Appian Value becomes an object suited to the given JDBC target type
 * on the given database type.
 */
package com.torneno.storedprocedure.converters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;

import java.sql.JDBCType;

public interface AppianTypeToDBTypeConverter {

    public Object convert(AppianScriptContext scriptContext, Value value, JDBCType targetType, DatabaseType databaseType);

}
