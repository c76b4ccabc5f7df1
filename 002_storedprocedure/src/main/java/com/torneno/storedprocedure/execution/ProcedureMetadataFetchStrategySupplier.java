/*
 * Chooses, on each get() call, the metadata fetch strategy whose id equals the strategy type named
 * in the stored-procedure configuration. The configuration object is obtained once, at
 * construction. The strategy list is searched in order and the first match wins, so duplicate ids
 * resolve to the earliest entry.
 */
package com.torneno.storedprocedure.execution;

import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfiguration;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfigurationImpl;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class ProcedureMetadataFetchStrategySupplier implements Supplier<ProcedureMetadataFetchStrategy> {

    private static final Logger LOG = Logger.getLogger(ProcedureMetadataFetchStrategySupplier.class);

    private final ExecuteStoredProcedureConfiguration espConfig;
    private final List<ProcedureMetadataFetchStrategy> strategies;

    public ProcedureMetadataFetchStrategySupplier(List<ProcedureMetadataFetchStrategy> strategies) {
        this.strategies = strategies;
        espConfig = ConfigurationFactory.getConfiguration(ExecuteStoredProcedureConfigurationImpl.class);
    }

    @Override
    public ProcedureMetadataFetchStrategy get() {
        String strategyType = espConfig.getProcedureMetadataFetchStrategyType();

        // The comparison is exact and case-sensitive; a null type from the configuration matches
        // nothing and leads to the exception below.
        Optional<ProcedureMetadataFetchStrategy> optionalStrategy = strategies.stream()
            .filter(s -> s.getStrategyId().equals(strategyType))
            .findFirst();

        // There is no fallback strategy: an unknown type fails the call with
        // IllegalArgumentException.
        if (!optionalStrategy.isPresent()) {
            String msg = "Unsupported strategy type: " + strategyType;
            LOG.debug(msg);
            throw new IllegalArgumentException(msg);
        }

        return optionalStrategy.get();
    }
}
