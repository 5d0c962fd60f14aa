/*
 * Matches in every case where RedisSessionCondition does not, so exactly one session setup
 * applies.
 */
package run.halo.app.config.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class InMemorySessionCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        var storeType = context.getEnvironment().getProperty("halo.session.store-type");
        var redisEnabled = Boolean.parseBoolean(context.getEnvironment()
            .getProperty("halo.redis.enabled"));
        // With halo.redis.enabled=true and no store-type, this returns true, and sessions stay in
        // memory.
        return !redisEnabled || !"redis".equals(storeType);
    }
}
