/*
 * Unless halo.redis.enabled is true, adds a top-priority property source that appends the Redis,
 * reactive Redis and sessions endpoint auto-configurations to any spring.autoconfigure.exclude
 * value already present, so Spring Boot skips them. The existing value is read once, before the
 * new source is registered, and the merged list is then served for that key.
 */
package run.halo.app.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.lang.NonNull;

public class ConditionalRedisEnvironmentPostProcessor implements EnvironmentPostProcessor {

    static final List<String> REDIS_AUTO_CONFIGS = List.of(
        "org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration",
        "org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration",
        "org.springframework.boot.actuate.autoconfigure.session.SessionsEndpointAutoConfiguration"
    );

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment,
        SpringApplication application) {
        // A missing property defaults to false, so the Redis auto-configurations are excluded
        // unless Redis is explicitly enabled.
        var enabled = environment.getProperty("halo.redis.enabled", Boolean.class, false);
        if (enabled) {
            // Keep the redis auto configurations when redis is enabled
            return;
        }
        var propertySources = environment.getPropertySources();
        // This is read before addFirst, so it reflects only the earlier sources; for example,
        // "a,b" becomes "a,b" followed by the three entries above.
        String existingExcludesStr = environment.getProperty("spring.autoconfigure.exclude");
        List<String> excludes = new ArrayList<>();
        if (existingExcludesStr != null) {
            excludes.addAll(Arrays.asList(existingExcludesStr.split(",")));
        }
        excludes.addAll(REDIS_AUTO_CONFIGS);
        // Because the source is added first, it wins over all other sources for the exclude key;
        // for any other key it returns null, so those lookups fall through.
        propertySources.addFirst(new PropertySource<String>("haloRedisProperties") {
            @Override
            public Object getProperty(@NonNull String name) {
                if ("spring.autoconfigure.exclude".equals(name)) {
                    return String.join(",", excludes);
                }
                return null;
            }
        });

    }
}
