/*
 * Spring wiring of the flow engine, as an application declares it: the registry, the manager, the
 * service with its transaction manager, the config loader, the lock, the MyBatis mappers and the
 * built-in nodes, on an in-memory H2 database loaded with the shipped schema.
 */
package com.calvatro.example;

import com.calvatro.project.component.lock.LocalProjectLock;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.common.StartFlowNode;
import com.calvatro.util.flow.core.FlowRegistry;
import com.calvatro.util.flow.core.service.DefaultFlowConfigLoader;
import com.calvatro.util.flow.core.service.DefaultFlowService;
import com.calvatro.util.flow.core.service.FlowProjectLock;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

@Configuration
@ComponentScan(basePackageClasses = StartFlowNode.class)
@MapperScan("com.calvatro.util.flow.core.mapper")
public class FlowExampleConfig {

    /**
     * A bean post processor: it registers every IFlowable and IFlowData bean created after it.
     */
    @Bean
    public static FlowRegistry flowRegistry() {
        return new FlowRegistry();
    }

    @Bean
    public DataSource dataSource() {
        return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true)
                .addScript("classpath:flow-schema.sql").build();
    }

    @Bean
    public DataSourceTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public SqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        return factory;
    }

    @Bean
    public DefaultFlowConfigLoader flowConfigLoader() {
        return new DefaultFlowConfigLoader();
    }

    @Bean
    public DefaultFlowService flowService(DataSourceTransactionManager transactionManager) {
        DefaultFlowService flowService = new DefaultFlowService();
        flowService.setTransactionManager(transactionManager);
        return flowService;
    }

    @Bean
    public FlowProjectLock flowLock() {
        return new FlowProjectLock(new LocalProjectLock());
    }

    @Bean
    public FlowManager flowManager(DataSourceTransactionManager transactionManager) {
        FlowManager flowManager = new FlowManager();
        flowManager.setTransactionManager(transactionManager);
        return flowManager;
    }
}
