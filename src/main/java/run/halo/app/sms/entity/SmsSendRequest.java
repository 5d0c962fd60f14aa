/*
 * A chainable request naming a phone number and its send type, login or sign.
 */
package run.halo.app.sms.entity;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SmsSendRequest {

    private String phoneNum;

    private SendType sendType;

    public enum SendType {
        login, sign
    }
}
