/*
 * Sends one verification code through Tencent Cloud SMS. It builds a credential, region and client
 * profile on each call, and fails unless the status of the single number sent has code Ok.
 */
package run.halo.app.sms.service.tencent;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.sms.v20210111.SmsClient;
import com.tencentcloudapi.sms.v20210111.models.SendSmsRequest;

import java.net.URI;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

public class TencentSmsService extends AbstractSmsService {

    public TencentSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) throws Exception {
        var profile = new ClientProfile();
        if (properties.getEndpoint() != null) {
            var endpoint = URI.create(properties.getEndpoint());
            profile.getHttpProfile().setProtocol(endpoint.getScheme() + "://");
            // Host and port only; any path in the endpoint is dropped.
            profile.getHttpProfile().setEndpoint(endpoint.getAuthority());
        }
        var client = new SmsClient(new Credential(properties.getAccessKeyId(),
            properties.getAccessKeySecret()), properties.getRegion(), profile);
        var request = new SendSmsRequest();
        // One number per request, so the status set below has its result at index 0.
        request.setPhoneNumberSet(new String[] {phone});
        request.setSmsSdkAppId(properties.getAppId());
        request.setSignName(properties.getSignName());
        request.setTemplateId(properties.getTemplateId());
        // Template parameters are positional, and the code fills the first.
        request.setTemplateParamSet(new String[] {code});
        var status = client.SendSms(request).getSendStatusSet()[0];
        // The comparison is case-sensitive against Ok.
        if (!"Ok".equals(status.getCode())) {
            throw new IllegalStateException(status.getCode() + ": " + status.getMessage());
        }
    }
}
