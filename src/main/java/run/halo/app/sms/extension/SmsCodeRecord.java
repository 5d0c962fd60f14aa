package run.halo.app.sms.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;

/**
 * The code last sent to a phone, named by the phone number.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SmsCodeRecord extends AbstractExtension {

    private CodeRecordSpec spec;

    @Data
    public static class CodeRecordSpec {

        private String code;

        private Instant createInstant;

        /**
         * Seconds the code stays valid from createInstant.
         */
        private long duration;
    }
}
