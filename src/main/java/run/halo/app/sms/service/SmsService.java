/*
 * Defines the SMS verification operations: testing a provider configuration, sending codes for
 * login, sign-up or phone binding, checking a submitted code, and reading a still-valid code.
 */
package run.halo.app.sms.service;

import reactor.core.publisher.Mono;

import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.properties.SmsProperties;

public interface SmsService {
    Mono<Void> verifySmsProvider(SmsProperties smsProperties);
    Mono<Void> sendSmsMessage(SmsSendRequest request);
    Mono<Void> sendSmsMessageByUpdateUserInfo(SmsSendRequest request);
    Mono<Void> verifySmsCode(String phone, String code);

    Mono<String> fetchVerificationCode(String phoneNumber);

}
