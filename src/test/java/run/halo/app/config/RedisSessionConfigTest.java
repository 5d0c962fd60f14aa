/*
 * Starts the context with Redis as session store. It checks that a saved security context lands in
 * the session hash as JSON text, that the session is found again by principal name with the
 * context read back, and that a session without a context is indexed under anonymousUser.
 */
package run.halo.app.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.session.ReactiveFindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.session.data.redis.ReactiveRedisIndexedSessionRepository;

// Needs a Redis server on 127.0.0.1:16379, as .ci/run starts it.
@SpringBootTest(properties = {"halo.redis.enabled=true", "halo.session.store-type=redis",
    "spring.data.redis.port=16379"})
class RedisSessionConfigTest {

    @Autowired
    ReactiveRedisIndexedSessionRepository sessionRepository;

    @Autowired
    ReactiveFindByIndexNameSessionRepository<? extends Session> indexedSessionRepository;

    @Autowired
    ReactiveStringRedisTemplate redis;

    @Test
    void storesSessionsInRedisAsJsonByPrincipal() {
        var session = sessionRepository.createSession().block();
        session.setAttribute("SPRING_SECURITY_CONTEXT", new SecurityContextImpl(
            UsernamePasswordAuthenticationToken.authenticated("alice", null, null)));
        sessionRepository.save(session).block();
        var anonymous = sessionRepository.createSession().block();
        sessionRepository.save(anonymous).block();

        // The key includes the halo namespace; a value starting with { shows the attribute was
        // stored as JSON text.
        assertThat(redis.opsForHash().get("spring:session:halo:sessions:" + session.getId(),
            "sessionAttr:SPRING_SECURITY_CONTEXT").block()).asString().startsWith("{");
        // Reading the attribute back as SecurityContext checks that the JSON keeps enough type
        // information to rebuild the token.
        SecurityContext context = indexedSessionRepository.findByPrincipalName("alice").block()
            .get(session.getId()).getAttribute("SPRING_SECURITY_CONTEXT");
        assertThat(context.getAuthentication().getName()).isEqualTo("alice");
        // The anonymous session never had a security context, yet it is found under anonymousUser.
        assertThat(indexedSessionRepository.findByPrincipalName("anonymousUser").block())
            .containsKey(anonymous.getId());
    }
}
