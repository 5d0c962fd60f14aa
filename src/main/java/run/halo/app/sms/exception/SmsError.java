/*
 * An error response whose problem detail carries the message, plus a message code and arguments
 * for a localized detail.
 */
package run.halo.app.sms.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

public class SmsError extends ErrorResponseException {

    public SmsError(String message, Throwable cause, String messageDetailCode,
        Object[] messageDetailArguments) {
        // Without a status it answers 400 Bad Request.
        this(message, HttpStatus.BAD_REQUEST, cause, messageDetailCode, messageDetailArguments);
    }

    public SmsError(String message, HttpStatus status, Throwable cause, String messageDetailCode,
        Object[] messageDetailArguments) {
        super(status, ProblemDetail.forStatusAndDetail(status, message), cause, messageDetailCode,
            messageDetailArguments);
    }
}
