/*
 * Starts the full context with Redis enabled but no session store type set, and expects the
 * map-based repository to serve sessions.
 */
package run.halo.app.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.session.ReactiveMapSessionRepository;
import org.springframework.session.ReactiveSessionRepository;

@SpringBootTest(properties = {"halo.redis.enabled=true", "spring.data.redis.port=16379"})
class InMemorySessionConfigTest {

    @Autowired
    ReactiveSessionRepository<?> sessionRepository;

    @Test
    void keepsSessionsInMemoryUnlessStoreTypeIsRedis() {
        assertThat(sessionRepository).isInstanceOf(ReactiveMapSessionRepository.class);
    }
}
