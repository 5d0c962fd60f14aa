package run.halo.app.sms.properties;

import lombok.Data;

/**
 * The sender settings of the SMS notifier, read from its saved JSON.
 */
@Data
public class SmsProperties {

    private boolean enable;

    private Provider provider;

    private int codeLength = 6;

    /**
     * Seconds a code stays valid.
     */
    private long timeout = 300;

    private String accessKeyId;

    private String accessKeySecret;

    private String signName;

    private String templateId;

    /**
     * Tencent's SMS app id and region.
     */
    private String appId;

    private String region;

    /**
     * When set, the provider's SDK is sent to this scheme, host and port instead of the cloud.
     */
    private String endpoint;

    public enum Provider {
        aliyun, tencent, local, ucloud
    }
}
