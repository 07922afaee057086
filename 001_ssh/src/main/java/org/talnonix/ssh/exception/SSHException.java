/*
 * Checked error type with a message and an optional cause; the tests expect it when a copy is
 * refused.
 */
package org.talnonix.ssh.exception;

public class SSHException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSHException(String message) {
        super(message);
    }

    public SSHException(String message, Throwable cause) {
        super(message, cause);
    }

}
