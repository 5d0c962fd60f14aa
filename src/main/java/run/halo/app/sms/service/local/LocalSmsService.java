package run.halo.app.sms.service.local;

import lombok.extern.slf4j.Slf4j;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Writes the message to the log instead of sending it.
 */
@Slf4j
public class LocalSmsService extends AbstractSmsService {

    public LocalSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) {
        log.info("SMS to {}: verification code {}", phone, code);
    }
}
