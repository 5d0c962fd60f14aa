/*
 * Sends one verification code through UCloud USMS. The sign name is used as signature content and
 * the code as the single template parameter, and any non-zero return code fails.
 */
package run.halo.app.sms.service.ucloud;

import cn.ucloud.common.pojo.Account;
import cn.ucloud.common.pojo.UcloudConfig;
import cn.ucloud.usms.client.DefaultUSMSClient;
import cn.ucloud.usms.model.SendUSMSMessageParam;

import java.util.List;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

public class UcloudSmsService extends AbstractSmsService {

    public UcloudSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) throws Exception {
        var config = new UcloudConfig(new Account(properties.getAccessKeySecret(),
            properties.getAccessKeyId()));
        if (properties.getEndpoint() != null) {
            // Unlike the other providers, the whole endpoint text becomes the API server address,
            // path included.
            config.setApiServerAddr(properties.getEndpoint());
        }
        var param = new SendUSMSMessageParam(List.of(phone), properties.getTemplateId());
        param.setSigContent(properties.getSignName());
        param.setTemplateParams(List.of(code));
        var result = new DefaultUSMSClient(config).sendUSMSMessage(param);
        if (result.getRetCode() != 0) {
            throw new IllegalStateException(result.getRetCode() + ": " + result.getMessage());
        }
    }
}
