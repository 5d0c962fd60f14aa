/*
 * Sends SMS verification codes through a provider built from stored notifier settings, and keeps
 * one SmsCodeRecord per phone number, named by that number. The send paths first validate the
 * request, then load enabled SmsProperties through fetchSmsProperties, then hand off to
 * sendMessageOnly. sendMessageOnly refuses to resend while the previous code is unexpired, calls
 * the provider, and creates or updates the record. verifySmsCode and fetchVerificationCode read
 * the same record, and isNotExpired is the expiry test they share. verifySmsProvider sends a test
 * code to the logged-in user's phone without storing it.
 */
package run.halo.app.sms.service.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotifierConfigStore;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.service.aliyun.AliyunSmsService;
import run.halo.app.sms.service.local.LocalSmsService;
import run.halo.app.sms.service.tencent.TencentSmsService;
import run.halo.app.sms.service.ucloud.UcloudSmsService;
import run.halo.app.sms.utils.SmsUtils;

@Slf4j
@Service
@AllArgsConstructor
public class SmsServiceImpl implements SmsService {

    private final ReactiveExtensionClient client;

    private final NotifierConfigStore notifierConfigStore;

    /**
     * Key under which NotifierConfigStore holds the SMS sender settings read by
     * fetchSmsProperties.
     */
    private static final String NOTIFIER_KEY = "default-sms-notifier";

    @Override
    public Mono<Void> verifySmsProvider(SmsProperties smsProperties) {

        // If there is no security context or the user is not found, the chain completes empty and
        // nothing is sent.
        return Mono.just(smsProperties).flatMap(s ->
                ReactiveSecurityContextHolder.getContext().flatMap(securityContext -> {
                    Authentication authentication = securityContext.getAuthentication();
                    if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
                        return Mono.error(new SmsError("User not login!", null, "problemDetail.sms.user.not.login", null));
                    }
                    String name = authentication.getName();
                    return client.fetch(User.class, name).flatMap(user -> {
                        if (!StringUtils.hasText(user.getSpec().getPhone())) {
                            return Mono.error(new SmsError("User phone number is null!", null, "problemDetail.sms.user.phone.not.set", null));
                        }
                        if (!SmsUtils.isPhone(user.getSpec().getPhone())) {
                            return Mono.error(new SmsError("Phone number format error!", null, "problemDetail.sms.phone.formatter.error", null));
                        }
                        try {
                            AbstractSmsService smsService = getSmsProviderService(s);

                            if (smsService == null) {
                                return Mono.error(new SmsError("Sms provider not exist!", null, "problemDetail.sms.provider.not.exist", null));
                            }

                            // The code is sent but never saved, so verifySmsCode cannot later
                            // accept this test message.
                            String code = SmsUtils.generateTokenCode(s.getCodeLength());
                            smsService.sendSms(user.getSpec().getPhone(), code);

                            return Mono.empty();

                        } catch (Exception e) {
                            // Any exception from building the provider or from the synchronous
                            // sendSms call becomes an SmsError, with the cause's message as its
                            // argument.
                            return Mono.error(new SmsError("Send Message Error", e, "problemDetail.sms.verify.failed", new Object[]{e.getMessage()}));
                        }
                    });
                }));
    }

    @Override
    public Mono<Void> sendSmsMessage(SmsSendRequest smsSendRequest) {

        // verifySendRequest is subscribed first; any error it emits stops the chain before the
        // settings are loaded or anything is sent.
        return verifySendRequest(smsSendRequest)
                .then(fetchSmsProperties()
                .switchIfEmpty(Mono.error(new SmsError("Send Message Error", null, "problemDetail.sms.provider.not.set", null)))
                .flatMap(properties ->
                        Mono.just(smsSendRequest).flatMap(request -> {

                            // The phone format is checked only after the existence check and the
                            // settings load.
                            if (!SmsUtils.isPhone(request.getPhoneNum())) {
                                return Mono.error(new SmsError("Phone number format error!", null, "problemDetail.sms.phone.formatter.error", null));
                            }

                            // The saved record is discarded; callers only learn whether sending
                            // succeeded.
                            return sendMessageOnly(smsSendRequest.getPhoneNum(), properties).then();
                        })
        ));
    }

    /**
     * 添加用户信息时的发送短信的逻辑与直接使用手机号登录的短信发送逻辑不一样，
     * 添加用户时需要将手机号绑定用户，而手机登录则只需要将该手机号当作账号直接使用
     * 所以添加用户信息时的发送短信和登录的发送短信需要分开逻辑
     *
     * @param smsSendRequest 发送短信请求
     * @return Void
     */
    @Override
    public Mono<Void> sendSmsMessageByUpdateUserInfo(SmsSendRequest smsSendRequest) {

        // Completes empty, without sending, when no security context is present.
        return ReactiveSecurityContextHolder.getContext().flatMap(securityContext -> {

            Authentication authentication = securityContext.getAuthentication();
            if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
                return Mono.error(new SmsError("User not login!", null, "problemDetail.sms.user.not.login", null));
            }

            if (!SmsUtils.isPhone(smsSendRequest.getPhoneNum())) return Mono.error(new SmsError("Phone number format error!", null, "problemDetail.sms.phone.formatter.error", null));

            String name = securityContext.getAuthentication().getName();
            return fetchSmsProperties()
                    .switchIfEmpty(Mono.error(new SmsError("Send Message Error", null, "problemDetail.sms.provider.not.set", null)))
                    .flatMap(properties ->
                            client.list(User.class, u -> smsSendRequest.getPhoneNum().equals(u.getSpec().getPhone()) &&
                                            !u.getMetadata().getName().equalsIgnoreCase(name),
                                    null).hasElements().flatMap(has -> {
                                if (has) return Mono.error(new SmsError("The phone number already exists!", null, "problemDetail.sms.phone.has.exists", null));

                                return sendMessageOnly(smsSendRequest.getPhoneNum(), properties).then();
                            })
            );
        });
    }

    @Override
    public Mono<Void> verifySmsCode(String phone, String code) {
        // These checks return an error before the record store is queried.
        if (!SmsUtils.isPhone(phone)) {
            return Mono.error(new SmsError("Phone number format error!", null, "problemDetail.sms.phone.formatter.error", null));
        }

        if (!StringUtils.hasText(code)) {
            return Mono.error(new SmsError("Sms code error", null, "problemDetail.run.halo.app.sms.security.exception.SmsCodeErrorException", null));
        }

        return client.fetch(SmsCodeRecord.class, phone)
                .switchIfEmpty(Mono.defer(() -> Mono.error(new SmsError("Sms message not found", null, "problemDetail.run.halo.app.sms.security.exception.SmsCodeNotFoundException", null))))
                .flatMap(record -> {

                    // The code is compared case-insensitively, before expiry is checked, so a
                    // wrong code that has also expired is reported as a code error.
                    if (!record.getSpec().getCode().equalsIgnoreCase(code)) {
                        return Mono.error(new SmsError("Sms code error", null, "problemDetail.run.halo.app.sms.security.exception.SmsCodeErrorException", null));
                    }

                    if (!isNotExpired(record)) {
                        return Mono.error(new SmsError("Sms message invalid", null, "problemDetail.run.halo.app.sms.security.exception.SmsCodeInvalidException", null));
                    }

                    // The record is not deleted on success, so the same code keeps verifying until
                    // it expires.
                    return Mono.empty();
                });

    }

    @Override
    public Mono<String> fetchVerificationCode(String phoneNumber) {
        // Empty when no record exists for the number or the stored code has expired.
        return client.fetch(SmsCodeRecord.class, phoneNumber)
                .filter(SmsServiceImpl::isNotExpired)
                .map(record -> record.getSpec().getCode());
    }

    /**
     * A code is valid until createInstant plus duration seconds, with that end excluded. For
     * example, created at 10:00:00 with duration 300, it is valid up to but not including
     * 10:05:00.
     */
    private static boolean isNotExpired(SmsCodeRecord smsCodeRecord) {
        SmsCodeRecord.CodeRecordSpec spec = smsCodeRecord.getSpec();
        return Instant.now()
                .isBefore(spec.getCreateInstant().plusSeconds(spec.getDuration()));
    }

    /**
     * Emits the created or updated record. The fetch decides between the update branch (record
     * exists) and the create branch (switchIfEmpty).
     */
    private Mono<SmsCodeRecord> sendMessageOnly(String phoneNum, SmsProperties properties) {

        // One code is generated up front and used by whichever branch runs.
        String code = SmsUtils.generateTokenCode(properties.getCodeLength());

        return client.fetch(SmsCodeRecord.class, phoneNum).flatMap(smsCodeRecord -> {

            SmsCodeRecord.CodeRecordSpec spec = smsCodeRecord.getSpec();

            // An unexpired code blocks resending, so the timeout also acts as the minimum gap
            // between sends to one number.
            if (isNotExpired(smsCodeRecord)) {
                return Mono.error(new SmsError("Captcha not expired!", null, "problemDetail.sms.code.not.expired", null));
            }

            try {

                // The provider is sent to before the record changes, so the new code is stored
                // only after sendSms returns normally.
                AbstractSmsService smsService = getSmsProviderService(properties);

                smsService.sendSms(phoneNum, code);

                spec.setCode(code);
                spec.setCreateInstant(Instant.now());
                spec.setDuration(properties.getTimeout());
                smsCodeRecord.setSpec(spec);

                // Retries only on optimistic-lock conflicts, at most 5 times, with exponential
                // backoff starting at 300 ms.
                return client.update(smsCodeRecord)
                        .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                .filter(OptimisticLockingFailureException.class::isInstance));
            } catch (Exception e) {
                // On a failed send, the stale record is deleted and the SmsError is emitted from
                // the delete's result. The next send therefore takes the create branch.
                return client.delete(smsCodeRecord).flatMap(r -> {
                    log.error("Send Message Error:", e);
                    return Mono.error(new SmsError("Send Message Error", e, "problemDetail.sms.send.failed", null));
                });
            }
        }).switchIfEmpty(Mono.defer( () -> {
            // Runs only when no record exists for the number. Being deferred, the provider is not
            // called until subscription.
            try {

                AbstractSmsService smsService = getSmsProviderService(properties);

                smsService.sendSms(phoneNum, code);

                SmsCodeRecord smsCodeRecord = new SmsCodeRecord();
                Metadata metadata = new Metadata();
                // Naming the record by the phone number is what lets
                // client.fetch(SmsCodeRecord.class, phone) find it.
                metadata.setName(phoneNum);
                smsCodeRecord.setMetadata(metadata);
                SmsCodeRecord.CodeRecordSpec spec = new SmsCodeRecord.CodeRecordSpec();
                spec.setCode(code);
                spec.setCreateInstant(Instant.now());
                spec.setDuration(properties.getTimeout());
                smsCodeRecord.setSpec(spec);

                return client.create(smsCodeRecord)
                        .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                .filter(OptimisticLockingFailureException.class::isInstance));

            } catch (Exception e) {
                log.error("Send Message Error:", e);
                // Thrown inside Mono.defer, this surfaces as an error signal rather than escaping
                // the method.
                throw new SmsError("Send Message Error", e, "problemDetail.sms.send.failed", null);
            }

        }));
    }

    /**
     * 校验发送的api请求是否正确
     * @param smsSendRequest 发送的短信请求
     */
    private Mono<Void> verifySendRequest(SmsSendRequest smsSendRequest) {

        // Lists users and filters them in memory for an exact phone match.
        return client.list(User.class, user -> smsSendRequest.getPhoneNum().equals(user.getSpec().getPhone()),
                null).hasElements().flatMap(has -> {

                    // A login send requires an existing user with that number, and fails with
                    // UNAUTHORIZED otherwise. A sign-up send requires that no user has it. Any
                    // other send type passes.
                    if (smsSendRequest.getSendType().equals(SmsSendRequest.SendType.login) && !has)
                        return Mono.error(new SmsError("Send Message Error", HttpStatus.UNAUTHORIZED, null, "problemDetail.sms.phone.not.exists", null));

                    if (smsSendRequest.getSendType().equals(SmsSendRequest.SendType.sign) && has)
                        return Mono.error(new SmsError("Send Message Error", null, "problemDetail.sms.phone.has.exists", null));

                    return Mono.empty();
                });
    }

    /**
     * Builds a new provider instance on every call from the configured provider value. The default
     * branch returns null.
     */
    private AbstractSmsService getSmsProviderService(SmsProperties properties) {

        switch (properties.getProvider()) {
            case aliyun -> {
                return new AliyunSmsService(properties);
            }
            case tencent -> {
                return new TencentSmsService(properties);
            }
            case local -> {
                return new LocalSmsService(properties);
            }
            case ucloud -> {
                return new UcloudSmsService(properties);
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Reads the sender settings as JSON, maps them to SmsProperties, and drops them unless
     * enabled.
     */
    private Mono<SmsProperties> fetchSmsProperties() {
        return notifierConfigStore.fetchSenderConfig(NOTIFIER_KEY)
                .map(node -> convertValue(node, SmsProperties.class))
                .filter(SmsProperties::isEnable);
    }

    /**
     * Uses Jackson's convertValue to bind the JSON tree to the target type.
     */
    private <T> T convertValue(JsonNode jsonNode, Class<T> clazz) {
        return JsonUtils.DEFAULT_JSON_MAPPER.convertValue(jsonNode, clazz);
    }

}
