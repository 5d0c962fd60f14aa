/*
 * Handles password recovery by phone. The phone number given must match the one stored on the
 * user; if it does, an SMS is sent and the code fetched for that number is returned to the
 * inherited recovery flow, which expires codes after five minutes. Password changes go to the
 * inherited doChangePassword.
 */
package run.halo.app.core.extension.service.impl;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.service.PhoneVerificationService;
import run.halo.app.core.extension.service.UserService;
import run.halo.app.infra.exception.AccessDeniedException;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.service.SmsService;

@Component
public class PhoneVerificationServiceImpl extends AbstractPasswordRecoveryService
    implements PhoneVerificationService {

    /**
     * This is the number of minutes handed to ResetPasswordVerificationManager in the constructor.
     */
    public static final int DEFAULT_EXPIRATION_MINUTES = 5;
    private final SmsService smsService;
    private final UserService userService;

    public PhoneVerificationServiceImpl(UserService userService, SmsService smsService) {
        super(new ResetPasswordVerificationManager(DEFAULT_EXPIRATION_MINUTES), userService);
        this.smsService = smsService;
        this.userService = userService;
    }

    @Override
    Mono<String> doSendVerificationCode(String username, String phoneNumber) {
        Assert.notNull(username, "Username must not be null");
        Assert.notNull(phoneNumber, "Phone number must not be null");
        // A mismatch throws inside doOnNext, which becomes an error signal, so then() never
        // subscribes to the SMS Mono.
        return userService.getUser(username)
            .doOnNext(user -> {
                if (!phoneNumber.equals(user.getSpec().getPhone())) {
                    throw new AccessDeniedException(
                        "The phone number is not matched with the user's phone number.");
                }
            })
            .then(sendSms(phoneNumber));
    }

    private Mono<String> sendSms(String phoneNumber) {
        // The result of sending is discarded, and the code is fetched only after sending
        // completes, so the Mono emits the code for this phone number.
        return smsService.sendSmsMessage(
                new SmsSendRequest()
                    .setPhoneNum(phoneNumber)
                    .setSendType(SmsSendRequest.SendType.login)
            )
            .then(smsService.fetchVerificationCode(phoneNumber));
    }

    @Override
    public Mono<Void> changePassword(String username, String newPassword, String code) {
        // then() drops the value from doChangePassword, so callers see only completion or the
        // error.
        return super.doChangePassword(username, newPassword, code)
            .then();
    }
}
