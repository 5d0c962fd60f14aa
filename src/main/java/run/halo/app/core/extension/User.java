package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;

/**
 * A user, named by its username.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class User extends AbstractExtension {

    private UserSpec spec;

    @Data
    public static class UserSpec {

        private String phone;

        /**
         * Encoded with the delegating password encoder.
         */
        private String password;
    }
}
