package com.torneno.storedprocedure.execution;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.storedprocedure.converters.AppianTypeToDBTypeConverter;
import com.torneno.storedprocedure.exceptions.DuplicateParameterException;
import com.torneno.storedprocedure.exceptions.InvalidParameterException;
import com.torneno.storedprocedure.exceptions.MissingInputsException;
import com.torneno.storedprocedure.exceptions.MultipleProceduresFoundException;
import com.torneno.storedprocedure.exceptions.NoProcedureFoundException;
import com.torneno.storedprocedure.util.DbProcedureInput;
import com.torneno.storedprocedure.util.DbProcedureInputMetadata;
import com.torneno.storedprocedure.util.StoredProcedureUtils;
import com.torneno.storedprocedure.util.UserDefinedProcedureInput;
import com.google.common.collect.ImmutableList;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredProcedureValidator {
  private final AppianTypeToDBTypeConverter typeConverter;
  private final ProcedureMetadataFetchStrategySupplier procedureMetadataFetchStrategySupplier;

  public static final List<DatabaseType> DBS_THAT_DISALLOW_DUPE_STORED_PROC_NAMES = ImmutableList.of(
      DatabaseType.MARIADB,
      DatabaseType.MYSQL,
      DatabaseType.AURORA_MYSQL,
      DatabaseType.SQLSERVER,
      DatabaseType.ORACLE);

  private static final Logger LOG = LoggerFactory.getLogger(StoredProcedureValidator.class);

  public StoredProcedureValidator(AppianTypeToDBTypeConverter typeConverter, ProcedureMetadataFetchStrategySupplier procedureMetadataFetchStrategySupplier) {
    this.typeConverter = typeConverter;
    this.procedureMetadataFetchStrategySupplier = procedureMetadataFetchStrategySupplier;
  }

  /**
   * Determines whether procedure name validation is required based on the DB type
   * and whether the procedure descriptor is fully qualified.
   *
   * Validation is required for databases not in DBS_THAT_DISALLOW_DUPE_STORED_PROC_NAMES, or when the
   * descriptor is not fully qualified, to avoid accidentally executing the wrong stored procedure.
   *
   * @return Whether stored procedure name validation is required
   */
  private static boolean isProcedureNameValidationRequired(DatabaseType databaseType, ProcedureDescriptor procedureDescriptor) {
    // Validation is skipped only when both conditions hold: the database is in the list and the
    // descriptor is fully qualified.
    return !DBS_THAT_DISALLOW_DUPE_STORED_PROC_NAMES.contains(databaseType) ||
        !procedureDescriptor.isFullyQualified(databaseType);
  }

  /**
   * Validates the procedure name. For some databases, it is possible to create stored
   * procedures with the same name but with different schemas. For other databases,
   * stored procedures are uniquely identified by their name. If validation is required,
   * the number of stored procedures that match the provided procedure name is
   * counted. If this count is 0, then the provided procedure name could not be found.
   * If the count is > 1, then the procedure name provided is ambiguous and we cannot
   * determine which procedure was intended.
   *
   * @param procedureDescriptor holder for the names of the procedure
   * @param metaData metadata of the database
   * @throws SQLException Thrown if the DatabaseMetaData#getProcedures() operation is unsuccessful.
   * @throws NoProcedureFoundException Thrown if no procedure name that matches the provided procedure name could be found.
   * @throws MultipleProceduresFoundException Thrown if more than 1 procedure with the same name but a different schema was found.
   */
  public void validateProcedureName(ProcedureDescriptor procedureDescriptor, DatabaseMetaData metaData) throws SQLException,
      NoProcedureFoundException, MultipleProceduresFoundException {
    DatabaseType databaseType = DatabaseType.getDatabaseType(metaData.getDatabaseProductName(), metaData.getDriverName());
    if (!isProcedureNameValidationRequired(databaseType, procedureDescriptor)) {
      LOG.debug("Procedure name validation is being skipped for {}", StoredProcedureUtils
          .getFullProcedureName(procedureDescriptor.getCatalogName(), procedureDescriptor.getSchemaName(), procedureDescriptor.getProcedureName(), databaseType));
      return;
    }
    // Fetch metadata about each procedure with the same name as the procedure provided by the user
    int procCount = 0;
    // By JDBC rules, a null catalog or schema drops that criterion from the search. Underscores
    // and percent signs in the names act as wildcards, so they can widen the count.
    try (ResultSet matchingProceduresRs = metaData.getProcedures(procedureDescriptor.getCatalogName(), procedureDescriptor.getSchemaName(), procedureDescriptor.getProcedureName()) ) {
      while (matchingProceduresRs.next()) {
        procCount++;
      }
    }
    String fullProcedureName = StoredProcedureUtils.getFullProcedureName(procedureDescriptor.getCatalogName(), procedureDescriptor.getSchemaName(), procedureDescriptor.getProcedureName(), databaseType);
    // Exactly one match is required. Zero and more than one are each reported with the full
    // procedure name.
    if (procCount == 0) {
      throw new NoProcedureFoundException(fullProcedureName);
    } else if (procCount > 1) {
      throw new MultipleProceduresFoundException(fullProcedureName);
    }
  }

  /**
   * Validates the provided procedure parameters to ensure that the provided parameter
   * values are compatible with the stored procedure parameter types. It is also checked
   * that all required input parameters have been provided and that no input parameter
   * names are duplicated.
   *
   * @param procedureDescriptor holder for the names of the procedure
   * @param userDefinedProcedureInputs the stored procedure parameter values as provided by the user
   * @param databaseType type of database
   * @param context scripting context, utilized for conversion logic
   * @param metaData metadata of the database
   * @return Procedure parameters that have been validated against the stored procedure signature
   * @throws InvalidParameterException Thrown if a provided parameter value is incompatible with the stored procedure signature
   * @throws DuplicateParameterException Thrown if the user specified multiple parameters with the same name
   * @throws MissingInputsException Thrown if at least one input parameter that was not provided is required by the stored procedure
   */
  public List<DbProcedureInput> getValidatedProcedureParameters(
      ProcedureDescriptor procedureDescriptor, List<UserDefinedProcedureInput> userDefinedProcedureInputs,
      DatabaseType databaseType, AppianScriptContext context, DatabaseMetaData metaData
  ) throws SQLException, InvalidParameterException, DuplicateParameterException, MissingInputsException {
    List<DbProcedureInput> parameterList = new ArrayList<>();
    List<String> missingInputParameterNames = new ArrayList<>();
    // A null input list returns an empty list without fetching metadata, so missing-input checks
    // never run for it. An empty list still goes through the checks below.
    if (userDefinedProcedureInputs == null) {
      return parameterList;
    }
    // Duplicates are rejected before mapping because the map would otherwise keep only the last
    // value for a name. The names are joined with commas in HashSet order, which is unspecified.
    Set<String> duplicateParameters = getDuplicateParameters(userDefinedProcedureInputs);
    if (!duplicateParameters.isEmpty()) {
      throw new DuplicateParameterException(String.join(",", duplicateParameters));
    }
    // This three-argument collect tolerates null values, where Collectors.toMap would throw on
    // them. Names that match no procedure parameter are silently ignored.
    Map<String, Value> parameterMapping = userDefinedProcedureInputs.stream()
        .collect(HashMap::new, (m, v) -> m.put(v.getName(), v.getValue()), HashMap::putAll);

    ProcedureMetadataFetchStrategy procedureMetadataFetchStrategy = procedureMetadataFetchStrategySupplier.get();
    List<DbProcedureInputMetadata> metadataList = procedureMetadataFetchStrategy.getProcedureMetadata(procedureDescriptor, metaData, databaseType, parameterMapping);
    for (DbProcedureInputMetadata metadata : metadataList) {
      // A parameter that was not supplied is converted and added as a null value, so the list
      // keeps one entry per metadata parameter and positions stay aligned.
      Value<?> value = Type.NULL.valueOf(null);
      String columnName = metadata.getParameterName();
      if (parameterMapping.containsKey(columnName)) {
        value = parameterMapping.get(columnName);
      } else if (metadata.isInput() && metadata.getSQLDataType() != Types.REF_CURSOR) {
        // if IN/INOUT parameter does not exist in parameterMapping, add to list of missing inputs
        missingInputParameterNames.add(metadata.getParameterName());
        LOG.warn("Value for IN/INOUT parameter [{}] for stored procedure [{}] was not provided. Stored procedure will not execute.",
            columnName, procedureDescriptor.getProcedureName());
      }
      // Conversion runs before the missing-input check, so a conversion failure here is thrown
      // ahead of MissingInputsException.
      Object valueObject = typeConverter.convert(context, value, JDBCType.valueOf(metadata.getSQLDataType()), databaseType);
      parameterList.add(new DbProcedureInput(metadata, valueObject));
    }

    if (!missingInputParameterNames.isEmpty()) {
      throw new MissingInputsException(missingInputParameterNames);
    }
    return parameterList;
  }

  // Returns a set of names of duplicate parameters in a list of parameters
  private Set<String> getDuplicateParameters(List<UserDefinedProcedureInput> userDefinedProcedureInputs) {
    Set<String> parameterNames = new HashSet<>();
    Set<String> duplicateParameters = new HashSet<>();
    for (UserDefinedProcedureInput procedureInput : userDefinedProcedureInputs) {
      String paramName = procedureInput.getName();
      // A name that appears three times is reported only once.
      if (!parameterNames.add(paramName)) {
        duplicateParameters.add(paramName);
      }
    }
    return duplicateParameters;
  }
}
