package com.torneno.storedprocedure;

import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.process.ActivityClassSupplierModern;
import com.torneno.rdbms.datasource.CachedDataSourceProvider;
import com.torneno.rdbms.datasource.CompositeDataSourceProvider;
import com.torneno.rdbms.datasource.DataSourceCache;
import com.torneno.rdbms.datasource.DataSourceProvider;
import com.torneno.rdbms.datasource.DataSourceProviderSpringConfig;
import com.torneno.rdbms.datasource.JndiDataSourceProvider;
import com.torneno.rdbms.datasource.RdbmsDataSourceProvider;
import com.torneno.rdbms.datasource.ThreadLocalPendingDataSourceProvider;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfiguration;
import com.torneno.storedprocedure.conf.ExecuteStoredProcedureConfigurationImpl;
import com.torneno.storedprocedure.converters.AppianTypeToDBTypeConverter;
import com.torneno.storedprocedure.converters.AppianTypeToDBTypeConverterImpl;
import com.torneno.storedprocedure.execution.CallableStatementHandler;
import com.torneno.storedprocedure.execution.LastUpdatedCachingFetchStrategy;
import com.torneno.storedprocedure.execution.OutputHandler;
import com.torneno.storedprocedure.execution.ProcedureLastAlteredProvider;
import com.torneno.storedprocedure.execution.ProcedureMetadataFetchStrategy;
import com.torneno.storedprocedure.execution.ProcedureMetadataFetchStrategySupplier;
import com.torneno.storedprocedure.execution.QueryingProcedureMetadataFetchStrategy;
import com.torneno.storedprocedure.execution.StoredProcedureExecutor;
import com.torneno.storedprocedure.execution.StoredProcedureExecutorImpl;
import com.torneno.storedprocedure.execution.StoredProcedureValidator;
import com.torneno.storedprocedure.execution.TimeToLiveCachingFetchStrategy;
import com.torneno.storedprocedure.fn.ExecuteStoredProcedureFunction;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollectorFactory;
import com.torneno.storedprocedure.logging.StoredProcedureMetricCollectorFactoryImpl;
import com.torneno.storedprocedure.logging.StoredProcedurePrometheusLogger;
import com.torneno.storedprocedure.logging.StoredProcedureSlowLogger;
import com.torneno.storedprocedure.logging.StoredProcedureTraceCsvLogger;
import com.torneno.storedprocedure.logging.aggregated.StoredProcedureAggregatedDataCollector;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

/**
 * Spring wiring for stored procedure execution. It registers two feature toggles, builds the
 * metadata fetch strategies, the validator and the executor, and combines two data source
 * providers for the data source accessor. These feed StoredProcedureServiceImpl, which the
 * expression function uses when its toggle allows. Each metrics logger registers itself with the
 * shared collector factory as a side effect of its own bean creation. The legacy provider order
 * and the function registration are both decided once, when their beans are created.
 */
@Configuration
@Import({ConnectedSystemServiceSpringConfig.class, DataSourceProviderSpringConfig.class})
public class ExecuteStoredProcedureSpringConfig {
    
    /*
        The "fetchStrategy" qualifier collects the fetch strategy beans into the list given to ProcedureMetadataFetchStrategySupplier
        The Order annotations determine the order of the strategies in that list
    */

    @Bean
    FeatureToggleDefinition executeStoredProcedureFeatureToggle() {
        // The true argument is passed as the toggle definition's default.
        return new FeatureToggleDefinition(ExecuteStoredProcedureServiceConfiguration.EXECUTE_STORED_PROCEDURE_ENABLED, true);
    }

    @Bean
    FeatureToggleDefinition executeStoredProcedureSmartServiceFeatureToggle() {
        return new FeatureToggleDefinition(ExecuteStoredProcedureServiceConfiguration.EXECUTE_STORED_PROCEDURE_SS_ENABLED, true);
    }

    @Bean
    ExecuteStoredProcedureServiceConfiguration executeStoredProcedureServiceConfiguration(FeatureToggleClient featureToggleClient) {
        // Hands the client to ActivityClassSupplierModern through a static setter, so that class
        // only receives it once this bean has been created.
        ActivityClassSupplierModern.setFeatureToggleClient(featureToggleClient);
        return new ExecuteStoredProcedureServiceConfiguration(featureToggleClient);
    }

    @Bean
    public StoredProcedureExecutor storedProcedureExecutor() {
        // The executor gets its own OutputHandler and CallableStatementHandler, which no other
        // bean shares.
        return new StoredProcedureExecutorImpl(new OutputHandler(), new CallableStatementHandler());
    }

    // The uncached strategy that queries metadata; Order 2 puts it last in the fetchStrategy list.
    // It is also injected directly into both caching strategies below as their delegate.
    @Bean
    @Qualifier("fetchStrategy")
    @Order(2)
    public QueryingProcedureMetadataFetchStrategy queryingProcedureMetadataFetchStrategy() {
        return new QueryingProcedureMetadataFetchStrategy();
    }

    @Bean
    public ProcedureLastAlteredProvider procedureLastAlteredProvider() {
        return new ProcedureLastAlteredProvider();
    }

    // First in the list; wraps the querying strategy and is also given the last-altered provider.
    @Bean
    @Qualifier("fetchStrategy")
    @Order(0)
    public LastUpdatedCachingFetchStrategy lastUpdatedCachingFetchStrategy(
            QueryingProcedureMetadataFetchStrategy queryingProcedureMetadataFetchStrategy,
            ProcedureLastAlteredProvider procedureLastAlteredProvider
    ) {
        return new LastUpdatedCachingFetchStrategy(queryingProcedureMetadataFetchStrategy, procedureLastAlteredProvider);
    }

    // Second in the list; wraps the same querying strategy instance as the last-updated strategy.
    @Bean
    @Qualifier("fetchStrategy")
    @Order(1)
    public TimeToLiveCachingFetchStrategy timeToLiveCachingFetchStrategy(
            QueryingProcedureMetadataFetchStrategy queryingProcedureMetadataFetchStrategy
    ) {
        return new TimeToLiveCachingFetchStrategy(queryingProcedureMetadataFetchStrategy);
    }

    // With the orders above, the list arrives as last-updated caching, time-to-live caching, then
    // querying.
    @Bean
    public ProcedureMetadataFetchStrategySupplier procedureMetadataFetchStrategySupplier(
            @Qualifier("fetchStrategy") List<ProcedureMetadataFetchStrategy> fetchStrategies
    ) {
        return new ProcedureMetadataFetchStrategySupplier(fetchStrategies);
    }

    @Bean
    public StoredProcedureValidator storedProcedureValidator(
            AppianTypeToDBTypeConverter appianTypeToDBTypeConverter,
            ProcedureMetadataFetchStrategySupplier fetchStrategySupplier
    ) {
        return new StoredProcedureValidator(appianTypeToDBTypeConverter, fetchStrategySupplier);
    }

    @Bean
    public AppianTypeToDBTypeConverter appianTypeToDBTypeConverter() {
        return new AppianTypeToDBTypeConverterImpl();
    }

    // The flag is read once here, so the order of the two providers is fixed for the life of this
    // bean. When admin-console data sources are prioritized, the list is the cached RDBMS provider
    // then JNDI; otherwise it is JNDI first.
    @Bean
    @Qualifier("legacyCompositeDataSourceProvider")
    public DataSourceProvider legacyCompositeDataSourceProvider(JndiDataSourceProvider jndiDataSourceProvider,
                                                                RdbmsDataSourceProvider rdbmsDataSourceProvider,
                                                                DataSourceCache dataSourceCache) {
        final ExecuteStoredProcedureConfiguration configuration = ConfigurationFactory.getConfiguration(ExecuteStoredProcedureConfigurationImpl.class);

        // Only the RDBMS provider is wrapped with the data source cache; the JNDI provider is used
        // as is.
        final DataSourceProvider cachedRdbmsDataSourceProvider = new CachedDataSourceProvider(dataSourceCache, rdbmsDataSourceProvider);
        final List<DataSourceProvider> dataSourceProviders;
        if (configuration.getIsAdminConsoleDsPrioritized()) {
            dataSourceProviders = Arrays.asList(cachedRdbmsDataSourceProvider, jndiDataSourceProvider);
        } else {
            dataSourceProviders = Arrays.asList(jndiDataSourceProvider, cachedRdbmsDataSourceProvider);
        }
        return new CompositeDataSourceProvider(dataSourceProviders);
    }

    // Connected-system lookups go through the thread-local pending provider, while legacy-key
    // lookups go through the composite provider above.
    @Bean
    public DataSourceAccessor dataSourceAccessor(
            ThreadLocalPendingDataSourceProvider dataSourceProvider,
            @Qualifier("legacyCompositeDataSourceProvider") DataSourceProvider legacyDataSourceProvider,
            ConnectedSystemService connectedSystemService
    ) {
        return new DataSourceAccessorImpl(dataSourceProvider, legacyDataSourceProvider, connectedSystemService);
    }

    @Bean
    public StoredProcedureService storedProcedureService(
            DataSourceAccessor dataSourceAccessor, 
            StoredProcedureValidator storedProcedureValidator,
            StoredProcedureExecutor storedProcedureExecutor
    ) {
        return new StoredProcedureServiceImpl(dataSourceAccessor, storedProcedureValidator, storedProcedureExecutor);
    }

    // Each logger bean adds itself as a consumer of the collector factory. A logger only receives
    // metrics if its bean is created.
    @Bean
    public StoredProcedureTraceCsvLogger storedProcedureTraceCsvLogger(StoredProcedureMetricCollectorFactory storedProcedureMetricCollectorFactory) {
        final StoredProcedureTraceCsvLogger storedProcedureTraceCsvLogger = new StoredProcedureTraceCsvLogger();
        storedProcedureMetricCollectorFactory.addMetricsConsumer(storedProcedureTraceCsvLogger);
        return storedProcedureTraceCsvLogger;
    }

    @Bean
    public StoredProcedureSlowLogger storedProcedureSlowLogger(StoredProcedureMetricCollectorFactory storedProcedureMetricCollectorFactory) {
        final StoredProcedureSlowLogger storedProcedureSlowLogger = new StoredProcedureSlowLogger();
        storedProcedureMetricCollectorFactory.addMetricsConsumer(storedProcedureSlowLogger);
        return storedProcedureSlowLogger;
    }

    @Bean
    public StoredProcedurePrometheusLogger storedProcedurePrometheusLogger(StoredProcedureMetricCollectorFactory storedProcedureMetricCollectorFactory) {
        final StoredProcedurePrometheusLogger storedProcedurePrometheusLogger = new StoredProcedurePrometheusLogger();
        storedProcedureMetricCollectorFactory.addMetricsConsumer(storedProcedurePrometheusLogger);
        return storedProcedurePrometheusLogger;
    }

    // A single factory instance is shared by all four consumers and by the function.
    @Bean
    public StoredProcedureMetricCollectorFactory storedProcedureMetricCollectorFactory() {
        return new StoredProcedureMetricCollectorFactoryImpl();
    }

    // Registers the same way as the loggers above, as one more metrics consumer.
    @Bean
    public StoredProcedureAggregatedDataCollector storedProcedureAggregatedDataCollector(StoredProcedureMetricCollectorFactory storedProcedureMetricCollectorFactory) {
        final StoredProcedureAggregatedDataCollector storedProcedureAggregatedDataCollector = new StoredProcedureAggregatedDataCollector();
        storedProcedureMetricCollectorFactory.addMetricsConsumer(storedProcedureAggregatedDataCollector);
        return storedProcedureAggregatedDataCollector;
    }

    @Bean
    public FunctionSupplier executeStoredProcedureFunctionSupplier(StoredProcedureService storedProcedureService,
                                                                   DataSourceAccessor dataSourceAccessor,
                                                                   FeatureToggleClient featureToggleClient,
                                                                   StoredProcedureMetricCollectorFactory storedProcedureMetricCollectorFactory) {

        // The toggle is checked once at bean creation. Turning it on or off later does not change
        // which functions this supplier holds.
        if (featureToggleClient.isFeatureEnabled(ExecuteStoredProcedureServiceConfiguration.EXECUTE_STORED_PROCEDURE_ENABLED)) {
            return new FunctionSupplier(ImmutableMap.of(
                    ExecuteStoredProcedureFunction.FN_ID,
                    new ExecuteStoredProcedureFunction(storedProcedureService, storedProcedureMetricCollectorFactory)
            ));
        }

        // With the toggle off, the supplier is built with an empty map, so the function is not
        // offered at all.
        return new FunctionSupplier(Collections.emptyMap());
    }

}
