/*
 * Finds users through the extension client and replaces a user's password with its encoded form.
 * updateWithRawPassword fetches first, so the update carries the stored version.
 */
package run.halo.app.core.extension.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.service.UserService;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
@RequiredArgsConstructor
public class UserServiceImpl implements UserService {

    /**
     * The delegating encoder puts its algorithm id in front of each hash, so a later matches call
     * can pick the right encoder.
     */
    private final PasswordEncoder passwordEncoder =
        PasswordEncoderFactories.createDelegatingPasswordEncoder();

    private final ReactiveExtensionClient client;

    @Override
    public Mono<User> getUser(String username) {
        // An unknown name turns the empty fetch into a 404 error instead of an empty Mono.
        return client.fetch(User.class, username)
            .switchIfEmpty(Mono.error(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                "User " + username + " not found")));
    }

    @Override
    public Mono<User> updateWithRawPassword(String username, String rawPassword) {
        return getUser(username).flatMap(user -> {
            user.getSpec().setPassword(passwordEncoder.encode(rawPassword));
            // The update must carry the version just fetched, so a write in between makes it fail.
            return client.update(user);
        });
    }
}
