/*
 * Sends one verification code through the Alibaba Cloud SMS SDK. It builds a new client on each
 * call from the configured keys, sign name and template, and throws when the response code is not
 * OK.
 */
package run.halo.app.sms.service.aliyun;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.teaopenapi.models.Config;

import java.net.URI;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

public class AliyunSmsService extends AbstractSmsService {

    public AliyunSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) throws Exception {
        var config = new Config()
            .setAccessKeyId(properties.getAccessKeyId())
            .setAccessKeySecret(properties.getAccessKeySecret());
        if (properties.getEndpoint() != null) {
            var endpoint = URI.create(properties.getEndpoint());
            config.setProtocol(endpoint.getScheme()).setEndpoint(endpoint.getAuthority());
        }
        // The code is put into the JSON template parameter as-is, under the key code.
        var body = new Client(config).sendSms(new SendSmsRequest()
            .setPhoneNumbers(phone)
            .setSignName(properties.getSignName())
            .setTemplateCode(properties.getTemplateId())
            .setTemplateParam("{\"code\":\"" + code + "\"}")).getBody();
        // Any response code other than OK becomes an exception carrying the code and message.
        if (!"OK".equals(body.getCode())) {
            throw new IllegalStateException(body.getCode() + ": " + body.getMessage());
        }
    }
}
