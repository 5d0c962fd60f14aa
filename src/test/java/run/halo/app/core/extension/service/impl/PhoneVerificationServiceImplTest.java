/*
 * Walks the phone-based password reset through the Spring context with the local SMS provider. A
 * code requested for a number other than the user's is refused and never stored. A code sent to
 * the user's phone is then read back: a wrong code leaves the password unset, the right code sets
 * it, and reusing it is refused.
 */
package run.halo.app.core.extension.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;

import run.halo.app.TestData;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.service.PhoneVerificationService;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.AccessDeniedException;
import run.halo.app.sms.service.SmsService;

@SpringBootTest
class PhoneVerificationServiceImplTest {

    @Autowired
    PhoneVerificationService service;

    @Autowired
    SmsService smsService;

    @Autowired
    ReactiveExtensionClient client;

    @Test
    void changesPasswordWithCodeSentToUsersPhone() {
        // The local provider only logs, so the test reads the code from the SMS service.
        TestData.saveSmsSettings(client, TestData.LOCAL_SMS);
        TestData.createUser(client, "reset", "13700000001");
        assertThatThrownBy(() -> service.sendVerificationCode("reset", "13700000002").block())
            .isInstanceOf(AccessDeniedException.class);
        assertThat(smsService.fetchVerificationCode("13700000002").blockOptional()).isEmpty();

        service.sendVerificationCode("reset", "13700000001").block();
        var code = smsService.fetchVerificationCode("13700000001").block();
        // Appending a digit gives a code that cannot equal the one sent.
        assertThatThrownBy(() -> service.changePassword("reset", "new", code + "0").block())
            .isInstanceOf(AccessDeniedException.class);
        // The user was created without a password, so null shows the refused attempt changed
        // nothing.
        assertThat(password()).isNull();
        service.changePassword("reset", "new", code).block();
        // A fresh delegating encoder can check the hash because the stored value names its
        // algorithm.
        assertThat(PasswordEncoderFactories.createDelegatingPasswordEncoder()
            .matches("new", password())).isTrue();
        // A code works once, so the same code is refused now.
        assertThatThrownBy(() -> service.changePassword("reset", "other", code).block())
            .isInstanceOf(AccessDeniedException.class);
    }

    String password() {
        return client.fetch(User.class, "reset").block().getSpec().getPassword();
    }
}
