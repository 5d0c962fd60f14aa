/*
 * Enables Redis session storage only when Redis is on and the store type is redis.
 */
package run.halo.app.config.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class RedisSessionCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        var storeType = context.getEnvironment().getProperty("halo.session.store-type");
        var redisEnabled = Boolean.parseBoolean(context.getEnvironment()
            .getProperty("halo.redis.enabled"));
        // parseBoolean(null) is false, so a missing property counts as disabled, and "redis" is
        // compared case-sensitively.
        return redisEnabled && "redis".equals(storeType);
    }
}
