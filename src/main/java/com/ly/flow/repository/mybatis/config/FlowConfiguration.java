/*
 * Spring configuration that plugs the MyBatis-backed flow storage into a flow engine. It scans the
 * mapper package for MyBatis mapper interfaces and supplies a default repository. It builds the
 * engine on whichever repository bean is present, then hands that engine to each
 * SimpleFlowConfiguration bean so each can adjust it before use. It also registers one bean per
 * mapper service class.
 */
package com.ly.flow.repository.mybatis.config;

import com.ly.flow.core.engine.SimpleFlowConfiguration;
import com.ly.flow.core.engine.SimpleFlowEngine;
import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.repository.mybatis.service.business.FlowRepositoryService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowHistoryMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowInstanceMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowInstanceNodeMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowNodeInstanceMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowNodeMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowTemplateMapperService;

import java.util.List;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan("com.ly.flow.repository.mybatis.mapper")
public class FlowConfiguration {

    /**
     * Backs off when the application defines its own SimpleFlowRepository, so the engine below can
     * run on a different store without changing this class.
     */
    @ConditionalOnMissingBean
    @Bean
    public SimpleFlowRepository flowRepository() {
        return new FlowRepositoryService();
    }

    @ConditionalOnMissingBean
    @Bean
    public SimpleFlowEngine flowEngine(
            SimpleFlowRepository simpleFlowRepository,
            @Autowired(required = false) List<SimpleFlowConfiguration> configurations
    ) {
        // The engine is built on the repository first, so every configurer receives a fully
        // constructed engine; configurers then run one after another in list order.
        SimpleFlowEngine simpleFlowEngine = new SimpleFlowEngine(simpleFlowRepository);
        // The list is optional, so with no configurer beans it can arrive null; this check then
        // leaves the engine as constructed instead of failing.
        if (configurations != null) {
            for (SimpleFlowConfiguration configuration : configurations) {
                configuration.config(simpleFlowEngine);
            }
        }
        return simpleFlowEngine;
    }

    @Bean
    public FlowHistoryMapperService flowHistoryMapperService() {
        return new FlowHistoryMapperService();
    }

    @Bean
    public FlowInstanceMapperService flowInstanceMapperService() {
        return new FlowInstanceMapperService();
    }

    @Bean
    public FlowInstanceNodeMapperService flowInstanceNodeMapperService() {
        return new FlowInstanceNodeMapperService();
    }

    @Bean
    public FlowNodeInstanceMapperService flowNodeInstanceMapperService() {
        return new FlowNodeInstanceMapperService();
    }

    @Bean
    public FlowNodeMapperService flowNodeMapperService() {
        return new FlowNodeMapperService();
    }

    @Bean
    public FlowTemplateMapperService flowTemplateMapperService() {
        return new FlowTemplateMapperService();
    }
}
