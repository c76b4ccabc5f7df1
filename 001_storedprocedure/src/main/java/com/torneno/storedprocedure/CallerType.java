package com.torneno.storedprocedure;

/**
 * Defines constants for callers of execute stored procedure.
 */
public enum CallerType {
    /**
     * Each constant names one kind of caller that can run a stored procedure.
     */
    SMART_SERVICE,
    REACTION,
    QUERY_FUNCTION
}
