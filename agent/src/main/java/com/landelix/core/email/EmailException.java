/*
 * The checked failure of Email.send, keeping JavaMail's exception as its cause.
 */
package com.landelix.core.email;

public class EmailException extends Exception {
    public EmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
