package run.halo.app.core.extension.service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;

public interface UserService {

    /**
     * Fails when there is no user with the name.
     */
    Mono<User> getUser(String username);

    Mono<User> updateWithRawPassword(String username, String rawPassword);
}
