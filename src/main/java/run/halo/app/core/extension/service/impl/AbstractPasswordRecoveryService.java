/*
 * Recovers a password in two steps: a subclass sends a code, and the code it emits is stored per
 * username in the verification manager. doChangePassword then checks the code and hands the raw
 * password to the user service only when it matches.
 */
package run.halo.app.core.extension.service.impl;

import lombok.RequiredArgsConstructor;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.service.UserService;
import run.halo.app.infra.exception.AccessDeniedException;

/**
 * Sends a verification code through a subclass and changes the password with it once.
 */
@RequiredArgsConstructor
public abstract class AbstractPasswordRecoveryService {

    private final ResetPasswordVerificationManager verificationManager;

    private final UserService userService;

    /**
     * Emits the code that was sent.
     */
    abstract Mono<String> doSendVerificationCode(String username, String target);

    public Mono<Void> sendVerificationCode(String username, String target) {
        // If the subclass completes empty or fails, no code is stored.
        return doSendVerificationCode(username, target)
            .doOnNext(code -> verificationManager.setCode(username, code))
            .then();
    }

    Mono<User> doChangePassword(String username, String newPassword, String code) {
        // Deferred so the code is checked at subscription, not when the Mono is built. The code is
        // removed only after a successful update, so a failed update leaves it usable.
        return Mono.defer(() -> verificationManager.verifyCode(username, code)
            ? userService.updateWithRawPassword(username, newPassword)
                .doOnNext(user -> verificationManager.removeCode(username))
            : Mono.error(new AccessDeniedException("Invalid verification code.")));
    }
}
