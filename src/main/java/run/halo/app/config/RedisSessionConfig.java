/*
 * Sets up Redis-backed indexed web sessions under the spring:session:halo namespace, and only when
 * RedisSessionCondition matches. Sessions are stored as JSON through a Jackson mapper that carries
 * the Spring Security modules for the bean class loader plus HaloSecurityJackson2Module. That
 * loader is supplied through setBeanClassLoader, a container callback made before the bean methods
 * run, so objectMapper receives it. Sessions are indexed by principal name, and the reactive Redis
 * repository is also exposed as a find-by-index repository.
 */
package run.halo.app.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.lang.NonNull;
import org.springframework.security.jackson2.SecurityJackson2Modules;
import org.springframework.session.DelegatingIndexResolver;
import org.springframework.session.IndexResolver;
import org.springframework.session.PrincipalNameIndexResolver;
import org.springframework.session.ReactiveFindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.session.data.redis.ReactiveRedisIndexedSessionRepository;
import org.springframework.session.data.redis.config.annotation.web.server.EnableRedisIndexedWebSession;

import run.halo.app.config.condition.RedisSessionCondition;
import run.halo.app.security.jackson2.HaloSecurityJackson2Module;

@Configuration
@Conditional(RedisSessionCondition.class)
@EnableRedisIndexedWebSession(redisNamespace = "spring:session:halo")
public class RedisSessionConfig implements BeanClassLoaderAware {

    /**
     * Set only by setBeanClassLoader, and read when the session serializer is built.
     */
    private ClassLoader loader;

    @Bean
    IndexResolver<Session> indexResolver() {
        var principalNameResolver = new PrincipalNameIndexResolver<Session>(
            ReactiveFindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME) {
            @Override
            public String resolveIndexValueFor(Session session) {
                String value = super.resolveIndexValueFor(session);
                // defaultIfBlank also covers null, so a session with no principal, such as an
                // unauthenticated one, is indexed under "anonymousUser" and can be looked up by
                // that name.
                return StringUtils.defaultIfBlank(value, "anonymousUser");
            }
        };

        // The delegating resolver wraps the single principal-name resolver, so it is the only
        // index this bean produces.
        return new DelegatingIndexResolver<>(principalNameResolver);
    }

    @Bean
    public RedisSerializer<Object> springSessionDefaultRedisSerializer() {
        // Spring Session uses a bean with this name as its default Redis serializer, so session
        // attributes are written as JSON instead of with Java serialization.
        return new GenericJackson2JsonRedisSerializer(objectMapper(loader));
    }

    /**
     * Exposes the reactive redis indexed session repository as the session repository that can
     * find sessions by index name.
     */
    @Bean
    ReactiveFindByIndexNameSessionRepository<? extends Session> indexedSessionRepository(
        ReactiveRedisIndexedSessionRepository sessionRepository) {
        return sessionRepository;
    }

    /**
     * The Security modules are added first, then the module list is extended with the Halo module,
     * and the Long mix-in is registered last.
     */
    ObjectMapper objectMapper(ClassLoader classLoader) {
        return Jackson2ObjectMapperBuilder
            .json()
            .modules(SecurityJackson2Modules.getModules(classLoader))
            .modules((modules) -> modules.add(new HaloSecurityJackson2Module()))
            .mixIn(Long.class, LongMixin.class)
            .build();
    }

    /**
     * Has no members and no annotations; it is used only as the mix-in target for Long in
     * objectMapper.
     */
    abstract static class LongMixin {
    }

    @Override
    public void setBeanClassLoader(@NonNull ClassLoader classLoader) {
        this.loader = classLoader;
    }
}
