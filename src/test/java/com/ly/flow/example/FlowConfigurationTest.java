/*
 * Checks the Spring wiring of the flow repository. In the full test application, the repository
 * bean must be a FlowRepositoryService, the engine must be built with it, and the flow_template
 * table must be queryable. A fresh context, built from the data source, MyBatis-Plus and
 * FlowConfiguration auto-configurations, then checks three cases. SimpleFlowConfiguration beans
 * are applied to the engine in @Order order. A user's own repository replaces the default and is
 * handed to the engine. A user's own engine is used as given, with no configurations applied to
 * it.
 */
package com.ly.flow.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.mockito.Mockito.mock;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration;
import com.ly.flow.core.engine.SimpleFlowConfiguration;
import com.ly.flow.core.engine.SimpleFlowEngine;
import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.repository.mybatis.config.FlowConfiguration;
import com.ly.flow.repository.mybatis.service.business.FlowRepositoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class FlowConfigurationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void applicationGetsTheRepositoryAndAnEngineMadeWithItUnlessItDeclaresItsOwn() {
        SimpleFlowRepository repository = context.getBean(SimpleFlowRepository.class);
        assertThat(repository).isInstanceOf(FlowRepositoryService.class);
        assertThat(context.getBean(SimpleFlowEngine.class).getSimpleFlowRepository()).isSameAs(repository);
        // An empty result shows the table exists in the schema; a missing table would make the
        // query throw instead of returning an empty list.
        assertThat(context.getBean(JdbcTemplate.class).queryForList("SELECT id FROM flow_template WHERE id = ?", "none")).isEmpty();

        ApplicationContextRunner application = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class, MybatisPlusAutoConfiguration.class, FlowConfiguration.class))
                .withPropertyValues("spring.datasource.url=jdbc:h2:mem:wiring", "mybatis-plus.global-config.banner=false")
                .withUserConfiguration(Configurations.class);
        application.run(started -> {
            SimpleFlowEngine engine = started.getBean(SimpleFlowEngine.class);
            // second is declared before first, yet first is recorded first, so the configurations
            // run in @Order order rather than declaration order, and both receive the same engine
            // bean.
            assertThat(started.getBean(Configurations.class).applied).containsExactly(entry("first", engine), entry("second", engine));
        });

        SimpleFlowRepository ownRepository = mock(SimpleFlowRepository.class);
        // withBean returns a new runner and leaves application unchanged, so the mock repository
        // does not carry over into the next case.
        application.withBean(SimpleFlowRepository.class, () -> ownRepository).run(started -> {
            assertThat(started.getBean(SimpleFlowRepository.class)).isSameAs(ownRepository);
            assertThat(started.getBean(SimpleFlowEngine.class).getSimpleFlowRepository()).isSameAs(ownRepository);
        });

        // The engine is built on the mock repository; this case checks only that the context still
        // supplies its default repository beside it.
        SimpleFlowEngine ownEngine = new SimpleFlowEngine(ownRepository);
        application.withBean(SimpleFlowEngine.class, () -> ownEngine).run(started -> {
            assertThat(started.getBean(SimpleFlowEngine.class)).isSameAs(ownEngine);
            assertThat(started.getBean(SimpleFlowRepository.class)).isInstanceOf(FlowRepositoryService.class);
            // The list stays empty because the configurations are applied to an engine the
            // configuration builds, not to one the application supplies.
            assertThat(started.getBean(Configurations.class).applied).isEmpty();
        });
    }

    /** Two configurations declared out of their order; each records the engine it was given. */
    static class Configurations {

        /**
         * Shared by both beans, which append to it in the order the engine applies them.
         */
        final List<Map.Entry<String, SimpleFlowEngine>> applied = new ArrayList<>();

        @Bean
        @Order(2)
        SimpleFlowConfiguration second() {
            // The lambda is the configuration; it records its name together with the engine it is
            // given.
            return engine -> applied.add(Map.entry("second", engine));
        }

        @Bean
        @Order(1)
        SimpleFlowConfiguration first() {
            return engine -> applied.add(Map.entry("first", engine));
        }
    }
}
