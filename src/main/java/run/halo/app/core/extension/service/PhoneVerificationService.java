package run.halo.app.core.extension.service;

import reactor.core.publisher.Mono;

/**
 * <p>A service to handle phone verification, such as sending verification code and resetting
 * password. <p/>
 **/
public interface PhoneVerificationService {

    /**
     * The phone number must match the one stored for the user.
     */
    Mono<Void> sendVerificationCode(String username, String phoneNumber);

    /**
     * The code is the one sent by sendVerificationCode.
     */
    Mono<Void> changePassword(String username, String newPassword, String code);

}
