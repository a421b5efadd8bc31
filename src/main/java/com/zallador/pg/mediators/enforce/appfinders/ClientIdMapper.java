/*
 * Indexes an application under the client ids of its auth strategies plus its own application id,
 * for a Mapper-based cache lookup. Strategies are resolved through the supplied function or, by
 * default, through the "strategyManager" bean. A null application is indexed under nothing.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.pg.config.ConfigProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ClientIdMapper implements Mapper<Application> {

    private final Function<String,BaseStrategy> strategySupplier;
    
    public ClientIdMapper(Function<String,BaseStrategy> strategySupplier) {
        this.strategySupplier = strategySupplier != null ? strategySupplier : getStrategySupplier();
    }

    /**
     * The bean is fetched again on each lookup; a null strategy returned by the manager is later
     * dropped by index.
     */
    public static Function<String, BaseStrategy> getStrategySupplier() {
        return strategyId -> {
            IStrategyManager manager = (IStrategyManager)ConfigProvider.getInstance().getBeanProvider().getBean("strategyManager");
            return manager.getStrategy(strategyId);
        };
    }
    
    @Override
    public Collection<String> index(Application application) {
        
        if(application == null) {
            return Collections.emptyList();
        }
        
        Set<String> authStrategies = application.getAuthStrategyIds();
        if(authStrategies == null || authStrategies.isEmpty()) {
            // With no strategies, the application is still indexed under its own id.
            return Collections.singletonList(application.getApplicationID());
        }
        
        List<String> result = new ArrayList<>(authStrategies.stream().map(id -> strategySupplier.apply(id)).filter(Objects::nonNull)
                .flatMap(strategy -> strategy.indexClientId().stream().filter(Objects::nonNull)).collect(Collectors.toList()));
        
        // The own id goes last and duplicates are kept; for example, one strategy with client ids
        // c1 and c2 on application a1 gives [c1, c2, a1].
        result.add(application.getApplicationID());
        
        return result;
    }
    
    
}
