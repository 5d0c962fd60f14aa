package run.halo.app.sms.service;

import run.halo.app.sms.properties.SmsProperties;

/**
 * Sends codes through one provider with the given settings.
 */
public abstract class AbstractSmsService {

    protected final SmsProperties properties;

    protected AbstractSmsService(SmsProperties properties) {
        this.properties = properties;
    }

    /**
     * Throws when the provider does not take the message.
     */
    public abstract void sendSms(String phone, String code) throws Exception;
}
