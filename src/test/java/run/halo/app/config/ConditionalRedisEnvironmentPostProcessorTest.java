/*
 * Checks that the post-processor is registered as a Spring factory and appends the Redis
 * auto-configurations to spring.autoconfigure.exclude unless halo.redis.enabled is true.
 */
package run.halo.app.config;

import static org.assertj.core.api.Assertions.assertThat;
import static run.halo.app.config.ConditionalRedisEnvironmentPostProcessor.REDIS_AUTO_CONFIGS;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.mock.env.MockEnvironment;

class ConditionalRedisEnvironmentPostProcessorTest {

    @Test
    void excludesRedisUnlessEnabled() {
        // loadFactoryNames reads META-INF/spring.factories, so this fails if the registration is
        // removed.
        assertThat(SpringFactoriesLoader.loadFactoryNames(EnvironmentPostProcessor.class, null))
            .contains(ConditionalRedisEnvironmentPostProcessor.class.getName());
        var off = new MockEnvironment().withProperty("spring.autoconfigure.exclude", "a,b");
        var on = new MockEnvironment().withProperty("spring.autoconfigure.exclude", "a,b")
            .withProperty("halo.redis.enabled", "true");
        // Both environments start with the same excludes a,b, so only the flag differs.
        for (var environment : new MockEnvironment[] {off, on}) {
            new ConditionalRedisEnvironmentPostProcessor()
                .postProcessEnvironment(environment, new SpringApplication());
        }
        // The existing excludes stay first and the Redis classes follow, joined with commas.
        assertThat(off.getProperty("spring.autoconfigure.exclude"))
            .isEqualTo("a,b," + String.join(",", REDIS_AUTO_CONFIGS));
        assertThat(on.getProperty("spring.autoconfigure.exclude")).isEqualTo("a,b");
    }
}
