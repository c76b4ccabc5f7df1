/*
 * Wraps a FeatureToggleClient to report whether the execute-stored-procedure toggle is on, asking
 * the client on every call instead of caching the answer.
 */
package com.torneno.storedprocedure;

import com.torneno.features.FeatureToggleClient;

public class ExecuteStoredProcedureServiceConfiguration {

    public static final String EXECUTE_STORED_PROCEDURE_ENABLED = "ae.databases-and-search.execute-stored-procedure";
    /**
     * No method here reads this key; the Spring config only registers it as a toggle definition.
     */
    public static final String EXECUTE_STORED_PROCEDURE_SS_ENABLED = "ae.databases-and-search.execute-stored-procedure-ss";
    private final FeatureToggleClient featureToggleClient;

    public ExecuteStoredProcedureServiceConfiguration(FeatureToggleClient featureToggleClient) {
        this.featureToggleClient = featureToggleClient;
    }
    public boolean isExecuteStoredProcedureEnabled() {
        return featureToggleClient.isFeatureEnabled(EXECUTE_STORED_PROCEDURE_ENABLED);
    }
}
