/*
 * Drives the SMS service inside a full Spring context. Users and settings are stored through the
 * extension client, then codes are sent or bound, read back or verified. Security comes from the
 * Reactor context on each call, either anonymous or authenticated by user name. Expiry is
 * simulated by rewriting a stored code record's creation instant. Refusals are checked by the
 * SmsError detail message code alone.
 */
package run.halo.app.sms.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static run.halo.app.sms.entity.SmsSendRequest.SendType.login;
import static run.halo.app.sms.entity.SmsSendRequest.SendType.sign;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;
import reactor.util.context.Context;

import run.halo.app.TestData;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.SmsService;

@SpringBootTest
class SmsServiceImplTest {

    /**
     * An anonymous token, not a missing one, is enough for the service to answer user.not.login.
     */
    static final Context ANONYMOUS = ReactiveSecurityContextHolder.withAuthentication(
        new AnonymousAuthenticationToken("key", "anonymousUser",
            AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));

    @Autowired
    SmsService smsService;

    @Autowired
    ReactiveExtensionClient client;

    /**
     * Other tests leave SMS disabled or pointed at a cloud provider. Test order is not fixed, so
     * resetting to the local settings here keeps each test independent of the others.
     */
    @BeforeEach
    void saveLocalSettings() {
        TestData.saveSmsSettings(client, TestData.LOCAL_SMS);
    }

    @Test
    void sendSmsMessage() {
        TestData.createUser(client, "sms-login", "13800000001");
        StepVerifier.create(send("13800000001", login)).verifyComplete();
        // The local provider stores a six-digit numeric code under the phone number.
        assertThat(smsService.fetchVerificationCode("13800000001").block()).matches("\\d{6}");

        // A second send to the same phone is refused while its first code is still valid.
        assertRefused(send("13800000001", login), "problemDetail.sms.code.not.expired");
        assertRefused(send("13800000002", login), "problemDetail.sms.phone.not.exists");
        assertRefused(send("13800000001", sign), "problemDetail.sms.phone.has.exists");
        // This number fails the format check, while the 138 numbers above pass it.
        assertRefused(send("12800000002", sign), "problemDetail.sms.phone.formatter.error");
        // Disabling SMS gives provider.not.set even though a provider is named. It comes last
        // because the settings stay disabled for the rest of this test.
        TestData.saveSmsSettings(client, "{\"enable\":false,\"provider\":\"local\"}");
        assertRefused(send("13800000002", sign), "problemDetail.sms.provider.not.set");
    }

    @ParameterizedTest
    @CsvSource({"aliyun,13900000001", "tencent,13900000002", "ucloud,13900000003"})
    void sendSmsMessageThroughCloudProvider(String provider, String phone) {
        // Sent to the stand-in gateway of stubs/, which .ci/run starts on port 18089.
        TestData.saveSmsSettings(client, "{\"enable\":true,\"provider\":\"" + provider + "\","
            + "\"accessKeyId\":\"id\",\"accessKeySecret\":\"secret\",\"signName\":\"Sign\","
            + "\"templateId\":\"1001\",\"appId\":\"1400000000\",\"region\":\"ap-guangzhou\","
            + "\"endpoint\":\"http://127.0.0.1:18089\"}");
        // Completion requires the endpoint to return its success shape, which it sends only when
        // the request carried both a phone and a code.
        StepVerifier.create(send(phone, sign)).verifyComplete();
    }

    @Test
    void sendSmsMessageByUpdateUserInfo() {
        TestData.createUser(client, "bind-a", null);
        TestData.createUser(client, "bind-b", "13800000011");
        assertRefused(bind("13800000012").contextWrite(ANONYMOUS), "problemDetail.sms.user.not.login");
        // bind-a asks to bind the number that bind-b already owns.
        assertRefused(bind("13800000011").contextWrite(loggedIn("bind-a")),
            "problemDetail.sms.phone.has.exists");
        // bind-a has no phone yet, so a free number is accepted and a code is stored under it.
        StepVerifier.create(bind("13800000012").contextWrite(loggedIn("bind-a"))).verifyComplete();
        assertThat(smsService.fetchVerificationCode("13800000012").block()).isNotNull();
    }

    @Test
    void verifySmsCode() {
        // block() forces the send to finish, so a code exists before the fetch.
        send("13800000021", sign).block();
        var code = smsService.fetchVerificationCode("13800000021").block();
        var exception = "problemDetail.run.halo.app.sms.security.exception.";

        StepVerifier.create(smsService.verifySmsCode("13800000021", code)).verifyComplete();
        // Appending "0" turns the six-digit code into seven digits, so it can never match.
        assertRefused(smsService.verifySmsCode("13800000021", code + "0"),
            exception + "SmsCodeErrorException");
        assertRefused(smsService.verifySmsCode("13800000022", code),
            exception + "SmsCodeNotFoundException");
        // The successful check above did not remove the record. The same code is later reported
        // invalid, not missing.
        expire("13800000021");
        assertRefused(smsService.verifySmsCode("13800000021", code),
            exception + "SmsCodeInvalidException");
    }

    @Test
    void fetchVerificationCode() {
        send("13800000031", sign).block();
        expire("13800000031");
        // A code past its lifetime is not returned, so the fetch completes empty.
        assertThat(smsService.fetchVerificationCode("13800000031").blockOptional()).isEmpty();
        // an expired code is replaced by a new one
        StepVerifier.create(send("13800000031", sign)).verifyComplete();
        assertThat(smsService.fetchVerificationCode("13800000031").block()).isNotNull();
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void verifySmsProvider(CapturedOutput output) {
        TestData.createUser(client, "provider-check", "13800000041");
        var properties = new SmsProperties();
        properties.setProvider(SmsProperties.Provider.local);

        // With the local provider, the check sends to the logged-in user's stored phone and writes
        // it to the output captured here.
        StepVerifier.create(smsService.verifySmsProvider(properties)
            .contextWrite(loggedIn("provider-check"))).verifyComplete();
        assertThat(output).contains("13800000041");
        assertRefused(smsService.verifySmsProvider(properties).contextWrite(ANONYMOUS),
            "problemDetail.sms.user.not.login");
    }

    Mono<Void> send(String phone, SmsSendRequest.SendType type) {
        return smsService.sendSmsMessage(new SmsSendRequest().setPhoneNum(phone).setSendType(type));
    }

    Mono<Void> bind(String phone) {
        // No send type is set; the service decides from the current user whether the number is
        // free.
        return smsService.sendSmsMessageByUpdateUserInfo(new SmsSendRequest().setPhoneNum(phone));
    }

    /**
     * With a duration of 300, createInstant becomes now minus 300 seconds, so the record is
     * already at the end of its lifetime when the service next reads it.
     */
    void expire(String phone) {
        var record = client.fetch(SmsCodeRecord.class, phone).block();
        record.getSpec().setCreateInstant(Instant.now().minusSeconds(record.getSpec().getDuration()));
        client.update(record).block();
    }

    /**
     * The principal name is what the service uses to look up the user. The token carries no
     * credentials or authorities.
     */
    static Context loggedIn(String name) {
        return ReactiveSecurityContextHolder.withAuthentication(
            UsernamePasswordAuthenticationToken.authenticated(name, null, List.of()));
    }

    /**
     * This passes only on an SmsError with exactly this detail code. Normal completion fails it,
     * and so does any other error type.
     */
    static void assertRefused(Mono<?> call, String messageDetailCode) {
        StepVerifier.create(call).expectErrorSatisfies(e -> assertThat(e).isInstanceOf(SmsError.class)
            .extracting(error -> ((SmsError) error).getDetailMessageCode())
            .isEqualTo(messageDetailCode)).verify();
    }
}
