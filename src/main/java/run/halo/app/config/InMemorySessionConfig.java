/*
 * Supplies the reactive session repository as a concurrent map inside this process, so sessions do
 * not survive a restart and are not shared between running instances.
 */
package run.halo.app.config;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.ReactiveMapSessionRepository;
import org.springframework.session.config.annotation.web.server.EnableSpringWebSession;

import run.halo.app.config.condition.InMemorySessionCondition;

/**
 * Keeps web sessions in memory whenever RedisSessionConfig does not apply.
 */
@Configuration
@Conditional(InMemorySessionCondition.class)
@EnableSpringWebSession
public class InMemorySessionConfig {

    @Bean
    ReactiveMapSessionRepository reactiveSessionRepository() {
        // A concurrent map, because requests on many threads read and write sessions at the same
        // time.
        return new ReactiveMapSessionRepository(new ConcurrentHashMap<>());
    }
}
